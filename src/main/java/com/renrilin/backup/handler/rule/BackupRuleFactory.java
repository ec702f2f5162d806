/*
 * Keeps a registry of backup rule classes keyed by the id each rule reports about itself;
 * initialize builds it, and it must run before any lookup. Every lookup returns a new instance
 * made through the class's no-arg constructor. Regular files and resource files get their rule by
 * testing the lower-cased source path against each entry's patterns in insertion order, and the
 * first match wins. Symlinks and other entries get fixed rules. All public methods synchronize on
 * the class, so lookups never see a half-built map.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;

public class BackupRuleFactory {

	/**
	 * Pairs a rule class with the filename patterns that select it.
	 */
	private static class Entry {
		private final Class<? extends IBackupRule> classType;
		private final IPatternList patternList;

		Entry(Class<? extends IBackupRule> type, IPatternList patternList) {
			this.classType = type;
			this.patternList = patternList;
		}
	}

	/**
	 * NOTE: Order is important!!!!
	 */
	private static final LinkedHashMap<Short, Entry> TYPE_BY_ID = new LinkedHashMap<>();

	/** initialize the static list of rules. */
	public synchronized static void initialize() {
		initialize(null);
	}

	/** initialize the static list of rules. */
	public synchronized static void initialize(IPatternList noCompressionPatterns) {
		// Clearing first makes a second call replace the registry rather than add to it.
		TYPE_BY_ID.clear();

		// A null pattern list becomes an empty PatternList.
		registerRule(NoCompressionBackupRule.class, noCompressionPatterns != null ? noCompressionPatterns : new PatternList());
		// This pattern matches any name. Filename lookup therefore never reaches the rules
		// registered after it; they are found only by id.
		registerRule(DefaultBackupRule.class, new PatternList("(?s).*")); // matches everything
		registerRule(SymlinkBackupRule.class);

		// 128 BIT RULES
		registerRule(Default128BackupRule.class);
		registerRule(CompressFirst128BackupRule.class);
		registerRule(NoCompression128BackupRule.class);
		registerRule(Symlink128BackupRule.class);
	}

	/** register a rule. */
	private static void registerRule(Class<? extends IBackupRule> classType) {
		registerRule(classType, new PatternList());
	}

	/** register a rule. */
	private static void registerRule(Class<? extends IBackupRule> classType, IPatternList patternList) {
		// The id is read by building a throwaway instance of the rule.
		Short ruleId = getRuleId(classType);

		if (ruleId < 0) {
			throw new RuntimeException("Invalid ruleId=" + ruleId);
		}

		// Registering the same class again keeps the first entry and its patterns; a different
		// class with a taken id fails at once.
		Entry entry = TYPE_BY_ID.get(ruleId);
		if (entry == null) {
			entry = new Entry(classType, patternList);
			TYPE_BY_ID.put(ruleId, entry);
		}
		else {
			String name = classType.getName();
			if (!name.equals(entry.classType.getName())) {
				throw new RuntimeException(
						"Duplicate ruleId for different class names!! - ruleId=" + ruleId + ", name=" + name + ", entry.classType=" + entry.classType);
			}
		}
	}

	private static Short getRuleId(Class<? extends IBackupRule> classType) {
		try {
			// Passing null asks for the no-arg constructor. A rule class without one fails here,
			// wrapped in a RuntimeException.
			Constructor<? extends IBackupRule> noArgConstructor = classType.getDeclaredConstructor((Class[])null);
			IBackupRule rule = noArgConstructor.newInstance((Object[])null);
			return rule.getRuleId();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** get the rule to apply on this file. */
	public synchronized static IBackupRule getRuleByFileTodo(FileTodo fileTodo) {
		BackupFile backupFile = fileTodo.getBackupFile();
		String path = backupFile.getSourcePath();
		IBackupRule rule;
		// Only regular files and resource files are matched by name; symlinks always get
		// SymlinkBackupRule, and anything else gets DefaultBackupRule.
		if (backupFile.isFile() || backupFile.isResourceFile()) {
			rule = getRuleByFilename(path);
		}
		else if (backupFile.isSymlink()) {
			rule = new SymlinkBackupRule();
		}
		else {
			rule = new DefaultBackupRule();
		}
		return rule;
	}

	/** get the rule to apply on this file. */
	private synchronized static IBackupRule getRuleByFilename(String filename) {
		try {
			for (Entry element : TYPE_BY_ID.values()) {
				// Paths are lower-cased before matching, so "Photo.JPG" is tested as "photo.jpg".
				if (element.patternList.match(filename.toLowerCase())) {
					Constructor<? extends IBackupRule> noArgConstructor = element.classType.getDeclaredConstructor((Class[])null);
					return noArgConstructor.newInstance((Object[])null);
				}
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Problem getting backup rule - filename=" + filename, e);
		}
		// Reached when no entry matches, for example when initialize has not been called and the
		// map is empty.
		throw new RuntimeException("No valid backup rules!! - filename=" + filename);
	}

	/** get a rule instance for the specific id. */
	public synchronized static IBackupRule getRuleById(short ruleId) {
		try {
			Entry entry = TYPE_BY_ID.get(ruleId);
			// This exception is thrown inside the try block, so the catch wraps it again as
			// "Problem getting backup rule", with this one as the cause.
			if (entry == null) {
				throw new RuntimeException("Backup Rule DOES NOT exist! - ruleId=" + ruleId);
			}
			Constructor<? extends IBackupRule> noArgConstructor = entry.classType.getDeclaredConstructor((Class[])null);
			return noArgConstructor.newInstance((Object[])null);
		}
		catch (Exception e) {
			throw new RuntimeException("Problem getting backup rule - ruleId=" + ruleId, e);
		}
	}
}

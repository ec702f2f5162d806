package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.source.SourceManifestManager;
import com.renrilin.backup.manifest.target.TargetManifestManager;
import com.renrilin.throttle.IThrottlerInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton of instances by source/target/manifest-type (source or target).
 */
public class ManifestManagerPool
{
	/**
	 * Every read and write of this map is inside synchronized (cache); the map itself is the lock.
	 */
	private static final Map<String, CacheEntry> cache = new HashMap();

	private static class CacheEntry
	{
		public ManifestManager manifestManager;
	}

	private static String getCacheKey(long sourceId, long targetId, boolean source)
	{
		// Example: source 5, target 7, source manifest gives "5|7|true". The flag keeps a pair's
		// source and target managers in separate entries.
		return sourceId+"|"+targetId+"|"+source;
	}

	private static ManifestManager getInstance(ManifestConfiguration config, IThrottlerInstance throttler)
	{
		String cacheKey = getCacheKey(config.getSourceId(), config.getTargetId(), config.isSourceManifest());
		synchronized (cache)
		{
			CacheEntry entry = cache.get(cacheKey);
			if (entry == null)
			{
				entry = new CacheEntry();
				try
				{
					// Built while holding the lock, so one key never gets two managers, but
					// callers for every other key wait until construction ends.
					entry.manifestManager = config.isSourceManifest() ? new SourceManifestManager(config, throttler) : new TargetManifestManager(config, throttler);
				}
				catch (Exception e)
				{
					// Nothing is cached when construction fails, so the next call for this key
					// tries again.
					throw new RuntimeException(e);
				}

				cache.put(cacheKey, entry);
			}
			return entry.manifestManager;
		}
	}

	public static SourceManifestManager getSourceInstance(ManifestConfiguration config, IThrottlerInstance throttler)
	{
		if (!config.isSourceManifest())
		{
			throw new UnsupportedOperationException("expected !isSourceManifest, source="+config.getSourceId()+", target="+config.getTargetId());
		}
		ManifestManager mgr = getInstance(config, throttler);
		// Guards the cast below in case an entry of the other kind sits under this key.
		if (!(mgr instanceof SourceManifestManager))
		{
			throw new UnsupportedOperationException("got unexpected type, source="+config.getSourceId()+", target="+config.getTargetId()+", type="+mgr.getClass().getSimpleName());
		}
		return (SourceManifestManager)mgr;
	}

	public static TargetManifestManager getTargetInstance(ManifestConfiguration config, IThrottlerInstance throttler)
	{
		if (config.isSourceManifest())
		{
			throw new UnsupportedOperationException("expected isSourceManifest, source="+config.getSourceId()+", target="+config.getTargetId());
		}
		ManifestManager mgr = getInstance(config, throttler);
		if (!(mgr instanceof TargetManifestManager))
		{
			throw new UnsupportedOperationException("got unexpected type, source="+config.getSourceId()+", target="+config.getTargetId()+", type="+mgr.getClass().getSimpleName());
		}
		return (TargetManifestManager)mgr;
	}

	/**
	 * Can be called at shutdown to clean all instances.
	 */
	public static void teardown()
	{
		List<ManifestManager> mgrs;
		// get all instances and clear map, do cleanup outside the sync
		synchronized (cache)
		{
			mgrs = cache.values().stream().map(x->x.manifestManager).toList();
			cache.clear();
		}
		mgrs.forEach(ManifestManager::closeFiles);
	}

	/**
	 * Callers must know that any prior ManifestManager instances for this source/target pair may break.
	 * 
	 * Must call this when the manifest path for a source/target pair is set or removed.
	 * 
	 * DO NOT USE with pooled resources as associated manifest files may still be open.
	 * 
	 * DO NOT USE for routine operations.
	 */
	public static void clearInstanceCache()
	{
		synchronized (cache)
		{
			// Unlike teardown, entries are dropped without closeFiles; the next getInstance builds
			// a fresh manager for each key.
			cache.clear();
		}
	}
}

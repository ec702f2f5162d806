/*
 * Immutable holder that bundles the event bus and the services that file-activity code needs, so
 * they can be passed as one constructor argument. For example, a scan work object reads the
 * settings service and the system event bus from it. Each field is final, set once in the
 * constructor and returned unchanged by its getter.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.FileUtilityService;
import com.google.common.eventbus.EventBus;

public class FileActivityDependencies
{
	private final EventBus systemEventBus;
	private final FileActivityHandler activityHandler;
	private final FileUtilityService fileUtilityService;
	private final IForensicsSettingsService forensicsSettingsService;
	private final ILocalStorageService localStorageService;
	private final IPlanNetworkService planNetworkService;
	private final V3EngineSettingsService settingsService;
	private final V3FileScanner fileScanner;

	/**
	 * Stores each argument as given with no null checks, so a missing service shows up only when a
	 * caller uses the value a getter returns.
	 */
	public FileActivityDependencies(EventBus systemEventBus, FileActivityHandler activityHandler,
			FileUtilityService fileUtilityService, IForensicsSettingsService forensicsSettingsService,
			ILocalStorageService localStorageService,
			IPlanNetworkService planNetworkService, V3EngineSettingsService settingsService,
			V3FileScanner fileScanner)
	{
		super();
		this.systemEventBus = systemEventBus;
		this.activityHandler = activityHandler;
		this.fileUtilityService = fileUtilityService;
		this.forensicsSettingsService = forensicsSettingsService;
		this.localStorageService = localStorageService;
		this.planNetworkService = planNetworkService;
		this.settingsService = settingsService;
		this.fileScanner = fileScanner;
	}

	/**
	 * The same bus instance is returned to every caller, so events posted by one reach all
	 * subscribers registered on it.
	 */
	public EventBus getSystemEventBus()
	{
		return systemEventBus;
	}

	public FileActivityHandler getActivityHandler()
	{
		return activityHandler;
	}

	public FileUtilityService getFileUtilityService()
	{
		return fileUtilityService;
	}

	public IForensicsSettingsService getForensicsSettingsService()
	{
		return forensicsSettingsService;
	}

	public ILocalStorageService getLocalStorageService()
	{
		return localStorageService;
	}

	public IPlanNetworkService getPlanNetworkService()
	{
		return planNetworkService;
	}

	public V3EngineSettingsService getSettingsService()
	{
		return settingsService;
	}

	public V3FileScanner getFileScanner()
	{
		return fileScanner;
	}



}

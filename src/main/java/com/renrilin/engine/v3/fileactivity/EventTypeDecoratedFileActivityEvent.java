/*
 * A FileActivityEvent that also carries the activity type. The type is fixed at construction, and
 * every other value goes unchanged to the superclass constructor.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;

import java.util.Set;

public class EventTypeDecoratedFileActivityEvent extends FileActivityEvent
{
	/**
	 * Stored as given; the constructor makes no null check.
	 */
	private final FileActivityEventType eventType;

	public EventTypeDecoratedFileActivityEvent(String path,
											   FileType fileType,
											   long lastMod,
											   long len,
											   boolean isUntrackedParentPath,
											   boolean isDeletedEvent,
											   Set<PlanUid> excludedForPlanUids,
											   FileActivityEventType eventType)
	{
		super(path, fileType, lastMod, len, isUntrackedParentPath, isDeletedEvent, excludedForPlanUids);

		this.eventType = eventType;
	}

	public FileActivityEventType getEventType()
	{
		return eventType;
	}
}

/*
 * A client command that only posts a BackupV3ReadyEvent for the destination on the injected Guava
 * event bus; what follows depends entirely on the event's subscribers.
 */
package com.renrilin.engine.v3.command;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.renrilin.engine.v3.event.BackupV3ReadyEvent;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.ClientCmd;

/**
 * Tells the v3 engine that a destination the backup uses is ready: the engine's services that keep sessions and data
 * pipes per destination hear BackupV3ReadyEvent on the service's event bus.
 */
public class NotifyDestinationBackupReadyCmd extends ClientCmd<Void> {

	@Inject
	private EventBus eventBus;

	private final DestinationGuid destinationGuid;

	public NotifyDestinationBackupReadyCmd(DestinationGuid destinationGuid) {
		this.destinationGuid = destinationGuid;
	}

	@Override
	public Void exec() {
		eventBus.post(new BackupV3ReadyEvent(destinationGuid));
		// Returns null, as a Void command must; nothing reports whether any subscriber handled the
		// event.
		return null;
	}
}

/*
 * Gives listeners on the service's UI channel a base to extend. The three IClientReceiver
 * callbacks (connect, disconnect, generic message) and one typed receiveMessage per
 * service-to-client message type all return at once. Because overloads are chosen by the
 * argument's static type, a typed overload runs only when a caller passes a reference already
 * declared as that type; a message held as Message reaches receiveMessage(Message). The class has
 * no fields, so a subclass inherits no state from it.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ActionCompletedMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.BackupStoppedMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputerUnauthorizedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.FriendInviteResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RegisterResultMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.ShutdownMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

/**
 * Implements every IClientReceiver callback, and a receiveMessage for each message the service sends
 * its clients, with an empty body, so a subclass overrides only the callbacks it cares about and
 * every other message is dropped without notice.
 */
public class ClientReceiverAdaptor implements IClientReceiver {

    /**
     * Left empty, so a subclass that overrides it need not call super; nothing here has to run.
     */
    @Override
    public void connected() {
        // do nothing
    }

    /**
     * Empty for the same reason as connected(); an override can skip the super call.
     */
    @Override
    public void disconnected() {
        // do nothing
    }

    /**
     * This catch-all is separate from the typed overloads below. Overriding it does not redirect
     * them, and overriding one of them does not change this one, so each must be overridden on its
     * own.
     */
    @Override
    public void receiveMessage(Message message) {
        // do nothing
    }

    /**
     * Each method from here on takes a concrete message type. A subclass override must declare
     * exactly the same parameter type to take effect; any other type creates a new overload
     * instead of replacing this one.
     */
    public void receiveMessage(GetRootPathsResponseMessage message) {
        // do nothing
    }

    public void receiveMessage(GetFreeSpaceResponseMessage message) {
        // do nothing
    }

    /**
     * Scan started, stopped and stats are three distinct types, so a subclass that follows all
     * three must override all three methods.
     */
    public void receiveMessage(ScanStartedMessage message) {
        // do nothing
    }

    public void receiveMessage(ScanStoppedMessage message) {
        // do nothing
    }

    public void receiveMessage(ScanStatsMessage message) {
        // do nothing
    }

    public void receiveMessage(AlertListMessage message) {
        // do nothing
    }

    /**
     * Backup started, stopped, completed and the two stats types each have their own overload;
     * overriding one leaves the other four as no-ops.
     */
    public void receiveMessage(BackupStartedMessage message) {
        // do nothing
    }

    public void receiveMessage(BackupStoppedMessage message) {
        // do nothing
    }

    public void receiveMessage(BackupCompletedMessage message) {
        // do nothing
    }

    public void receiveMessage(BackupStatsMessage message) {
        // do nothing
    }

    public void receiveMessage(SourceBackupStatsMessage message) {
        // do nothing
    }

    /**
     * The browse and search results (children paths, children file versions, all versions, file
     * contents, search) each arrive through their own overload, one per result type.
     */
    public void receiveMessage(GetChildrenPathsResultMessage message) {
        // do nothing
    }

    public void receiveMessage(GetChildrenFileVersionsResultMessage message) {
        // do nothing
    }

    public void receiveMessage(GetAllVersionsResultMessage message) {
        // do nothing
    }

    public void receiveMessage(GetFileContentsResultMessage message) {
        // do nothing
    }

    public void receiveMessage(SearchFileVersionsResultMessage message) {
        // do nothing
    }

    /**
     * Restore started, stopped and stats follow the same pattern as the scan and backup groups:
     * one no-op per type.
     */
    public void receiveMessage(RestoreStartedMessage message) {
        // do nothing
    }

    public void receiveMessage(RestoreStoppedMessage message) {
        // do nothing
    }

    public void receiveMessage(RestoreStatsMessage message) {
        // do nothing
    }

    public void receiveMessage(StatusResponseMessage message) {
        // do nothing
    }

    public void receiveMessage(RegisterResultMessage message) {
        // do nothing
    }

    /**
     * Computer connected, disconnected and unauthorized are separate types, and each stays silent
     * unless overridden individually.
     */
    public void receiveMessage(ComputerConnectedMessage message) {
        // do nothing
    }

    public void receiveMessage(ComputerDisconnectedMessage message) {
        // do nothing
    }

    public void receiveMessage(ComputerUnauthorizedMessage message) {
        // do nothing
    }

    public void receiveMessage(ComputersMessage message) {
        // do nothing
    }

    public void receiveMessage(TargetComputerUsagesMessage message) {
        // do nothing
    }

    public void receiveMessage(GetHistoryLogResponseMessage message) {
        // do nothing
    }

    public void receiveMessage(BackupStatsSummaryMessage message) {
        // do nothing
    }

    /**
     * Login responses are dropped here unless a subclass overrides this exact signature.
     */
    public void receiveMessage(LoginResponseMessage message) {
        // do nothing
    }

    public void receiveMessage(ActionCompletedMessage message) {
        // do nothing
    }

    public void receiveMessage(UpdateLicenseMessage message) {
        // do nothing
    }

    /**
     * A subclass that must release resources when the service shuts down has to override this; the
     * base does nothing.
     */
    public void receiveMessage(ShutdownMessage message) {
        // do nothing
    }

    public void receiveMessage(UsersMessage message) {
        // do nothing
    }

    /**
     * From here on the parameter is named msg rather than message; the name has no effect on
     * overriding, only the type does.
     */
    public void receiveMessage(FriendInviteResponseMessage msg) {
        // do nothing
    }

    public void receiveMessage(RemoveFriendResponseMessage msg) {
        // do nothing
    }

    public void receiveMessage(SaveFriendResponseMessage msg) {
        // do nothing
    }

    public void receiveMessage(AccountResponseMessage msg) {
        // do nothing
    }

    /**
     * Config get and config update responses are two types with two overloads.
     */
    public void receiveMessage(GetConfigResponseMessage msg) {
        // do nothing
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
        // do nothing
    }

    public void receiveMessage(AddRestoreResponseMessage msg) {
        // do nothing
    }

    /**
     * Ping responses are dropped by default, like every other type here.
     */
    public void receiveMessage(PingResponseMessage msg) {
        // do nothing
    }

    public void receiveMessage(SaveDestinationResponseMessage msg) {
        // do nothing
    }

    public void receiveMessage(RestoreJobsResponseMessage msg) {
        // do nothing
    }

    public void receiveMessage(CopyJobResponseMessage msg) {
        // do nothing
    }

}

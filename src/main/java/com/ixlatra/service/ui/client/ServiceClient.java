/*
 * Client-side façade for the local service. Each public method builds one message from its
 * arguments and passes it to UIClient's inherited sendMessage or sendRequest. sendMessage only
 * sends. sendRequest also hands over a requestor, callback or context object (at times null, at
 * times with an explicit IMessageReceiver) that goes with the request. Every method returns void,
 * so answers arrive later as messages through a receiver rather than as return values. stop()
 * sends an exiting notice on an open session, waits briefly, closes the session, then lets the
 * base class stop.
 */
package com.ixlatra.service.ui.client;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.ComputerConnectRequestMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CopyJobCancelRequestMessage;
import com.ixlatra.service.ui.message.CopyJobRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderRequestMessage;
import com.ixlatra.service.ui.message.DataPasswordRequestMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.FriendInviteMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.PasswordSaltRequestMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StopServiceMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.VerifyGuestDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.utils.SystemProperties;

import java.io.FileFilter;
import java.util.logging.Logger;

/**
 * Session handling and the two send primitives come from UIClient; this subclass adds only message
 * building and the shutdown sequence in stop().
 */
public class ServiceClient extends UIClient {
    /**
     * Logs status queries and one-argument commands at info level.
     */
    private static final Logger log = Logger.getLogger(ServiceClient.class.getName());

    /**
     * Leaves the choice of message provider to UIClient; the other constructor lets the caller
     * supply one.
     */
    public ServiceClient(String appCode, IClientReceiver reciever, ILocation location) {
        super(appCode, reciever, location);
    }

    /**
     * Same as the constructor above, but passes an explicit IMessageProvider to UIClient.
     */
    public ServiceClient(String appCode, IMessageProvider provider, IClientReceiver receiver, ILocation location) {
        super(appCode, provider, receiver, location);
    }

    @Override
    public void stop() {
        // With no session, the exiting notice and the close are both skipped, and only the base
        // stop runs.
        if (serverSession != null) {
            // The exiting notice is sent only on an open session, but the close below runs either
            // way.
            if (!serverSession.isClosed()) {
                sendMessage(new ExitingMessage());
                // give it some time before closing the session
                try {
                    // The 500 ms pause gives the exiting message time to go out before the session
                    // closes. An interrupt cuts the wait short, and the close still follows.
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
            }
            serverSession.close();
        }
        // The base stop runs last, after this class has finished with the session.
        super.stop();
    }

    public void getApplicationStatus() {
        // Identifies this client to the service by its app code, the OS account name from the
        // user.name property and the home directory, and logs all three first.
        final String appCode = getAppCode();
        final String username = System.getProperty("user.name");
        final String userHome = SystemProperties.getUserHome();
        log.info("Getting initial application state for " + appCode + ", username=" + username + ", userHome=" + userHome);
        sendMessage(new StatusQueryMessage(appCode, username, userHome));
    }

    public void sendCommand(String command) {
        // Sent with no requestor, unlike the three-argument form below, so no context goes along.
        log.info("Sent '" + command + "' to CrashPlanService.");
        sendMessage(new CommandMessage(command));
    }

    /**
     * The results come back to the receiver as a CommandResponseMessage carrying the context.
     */
    public void sendCommand(String command, IMessageReceiver receiver, Object context) {
        sendRequest(new CommandMessage(command), receiver, context);
    }

    public void getChildrenPaths(Path parentPath, Object context) {
        // Sends only the parent path, with context as the requestor. The batched overload further
        // down adds backup set, rules, a start index and a batch size, and names its receiver.
        sendRequest(new GetChildrenPathsMessage(parentPath), context);
    }

    public void getAllVersions(long sourceId, long targetId, FileId fileId) {
        // Uses the five-argument BackupQueryData with timestamp 0 and includeDeleted true; the
        // caller cannot change either value.
        sendMessage(new GetAllVersionsMessage(new BackupQueryData(sourceId, targetId, fileId, 0, true)));
    }

    public void getChildrenFileVersions(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted,
            String dataKey) {
        // In this unbatched form the dataKey string travels in the message beside the query.
        sendMessage(new GetChildrenFileVersionsMessage(new BackupQueryData(sourceId, targetId, fileId, timestamp,
                includeDeleted), dataKey));
    }

    /**
     * One batch of the children (batchSize of them after batchLastFileId; null: from the first); the answer tells
     * where the next batch starts. The desktop decrypts the answer with its own key, so no data key goes along.
     */
    public void getChildrenFileVersions(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted,
            FileId batchLastFileId, int batchSize) {
        sendMessage(new GetChildrenFileVersionsMessage(new BackupQueryData(sourceId, targetId, fileId, timestamp,
                includeDeleted, batchLastFileId, batchSize), null));
    }

    public void getAlerts() {
        sendMessage(new AlertRequestMessage());
    }

    public void resumeSystem() {
        // Carries no fields; it only asks the service to resume.
        sendMessage(new ResumeSystemMessage());
    }

    public void controlRestore(long restoreId, ControlRestoreMessage.Action action) {
        sendMessage(new ControlRestoreMessage(restoreId, action));
    }

    public void getFileContents(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
        // Builds the same query shape as getChildrenFileVersions, but without a data key. To stop
        // it, pass the same three ids to fileContentsInterrupt.
        sendMessage(new GetFileContentsMessage(new BackupQueryData(sourceId, targetId, fileId, timestamp, includeDeleted)));
    }

    public void addRestore(RestoreJob job, Object requestor) {
        // Sent as a request, so the requestor goes along with the restore job.
        sendRequest(new AddRestoreMessage(job), requestor);
    }

    public void searchFileVersions(long sourceId, long targetId, String searchRegex, long timestamp, boolean includeDeleted,
            String dataKey) {
        // FileId.NULL_ID takes the file id's place because a search names no single file; the
        // regex and dataKey string travel beside the query.
        sendMessage(new SearchFileVersionsMessage(new BackupQueryData(sourceId, targetId, FileId.NULL_ID, timestamp,
                includeDeleted), searchRegex, dataKey));
    }

    /**
     * A batch of the search's results, searched with the desktop's own data key (its bytes).
     */
    public void searchFileVersions(long sourceId, long targetId, String searchRegex, long timestamp, boolean includeDeleted,
            FileId batchLastFileId, int batchSize, byte[] privateKey) {
        sendMessage(new SearchFileVersionsMessage(new BackupQueryData(sourceId, targetId, FileId.NULL_ID, timestamp,
                includeDeleted, batchLastFileId, batchSize), searchRegex, privateKey));
    }

    /**
     * Stops the sending of a file's contents that getFileContents started.
     */
    public void fileContentsInterrupt(long sourceId, long targetId, FileId fileId) {
        // Uses the four-argument BackupQueryData, the only one in this class built without a
        // timestamp.
        sendMessage(new GetFileContentsMessage(new BackupQueryData(sourceId, targetId, fileId, true)));
    }

    public void getRootPaths() {
        // Plain send with no backup set or rules; the overload below names both and a receiver.
        sendMessage(new GetRootPathsMessage());
    }

    /**
     * The roots come back to the receiver as a GetRootPathsResponseMessage.
     */
    public void getRootPaths(Long backupSetId, PathSelectionRules rules, IMessageReceiver receiver) {
        sendRequest(new GetRootPathsMessage(backupSetId, rules), receiver, null);
    }

    /**
     * A batch of the children comes back to the receiver as a GetChildrenPathsResultMessage carrying the context.
     */
    public void getChildrenPaths(long backupSetId, PathSelectionRules rules, Path parentPath, int startIndex,
            int batchSize, IMessageReceiver receiver, Object context) {
        // Paging is by index: each call names startIndex and batchSize, and the context comes back
        // with the batch.
        sendRequest(new GetChildrenPathsMessage(backupSetId, rules, parentPath, startIndex, batchSize), receiver,
                context);
    }

    public void getFreeSpace(Path path) {
        sendMessage(new GetFreeSpaceMessage(path));
    }

    public void getScanStats() {
        sendMessage(new GetScanStatsMessage());
    }

    public void getBackupStats() {
        // Sends 0 in the target-id slot; getBackupStats(long) sends a caller-chosen id instead.
        sendMessage(new GetBackupStatsMessage(0));
    }

    public void getBackupStats(long targetId) {
        sendMessage(new GetBackupStatsMessage(targetId));
    }

    public void getRestoreStats(long sourceId, long targetId) {
        sendMessage(new GetRestoreStatsMessage(sourceId, targetId));
    }

    public void getSourceBackupStats() {
        // Sends 0 in the source-id slot; the overload below sends a caller-chosen id.
        sendMessage(new GetSourceBackupStatsMessage(0));
    }

    public void getSourceBackupStats(long sourceId) {
        sendMessage(new GetSourceBackupStatsMessage(sourceId));
    }

    public void removeAlert(String alertId) {
        sendMessage(new AlertRemoveMessage(alertId));
    }

    public void login(String firstName, String lastName, String username, String password, String licenseKey, boolean register,
            String serverAddress) {
        // LoginRequestMessage takes register before licenseKey, the reverse of this method's
        // parameter order, so the two are swapped when passed on.
        sendMessage(new LoginRequestMessage(firstName, lastName, username, password, register, licenseKey, serverAddress));
    }

    public void changePassword(String curretPassword, String newPassword) {
        // The current password goes into the message's current-password-hash field exactly as the
        // caller gave it; this method changes neither value.
        ChangePasswordMessage message = new ChangePasswordMessage();
        message.setCurrentPasswordHash(curretPassword);
        message.setNewPassword(newPassword);
        sendMessage(message);
    }

    public void getComputers(boolean includeEvents) {
        sendMessage(new GetComputersMessage(includeEvents));
    }

    public void getRestoreJobs() {
        sendMessage(new RestoreJobsRequestMessage());
    }

    public void getHistoryLogFile() {
        sendMessage(new GetHistoryLogMessage());
    }

    public void pauseSystem(int minutes) {
        // minutes is passed on unchecked, so zero or negative values reach the service as they
        // are.
        sendMessage(new PauseSystemMessage(minutes));
    }

    public void getBackupStatsSummary() {
        sendMessage(new GetBackupStatsSummaryMessage());
    }

    public void exiting() {
        // Sends the same ExitingMessage as stop(), but leaves the session open and the client
        // running.
        sendMessage(new ExitingMessage());
    }

    public void stopService() {
        sendMessage(new StopServiceMessage());
    }

    public void inviteFriend(String name, String email, String subject, String message, boolean offerFriendBackup) {
        sendMessage(new FriendInviteMessage(name, email, subject, message, offerFriendBackup));
    }

    public void removeFriend(int userId) {
        sendMessage(new RemoveFriendMessage(userId));
    }

    public void saveFriend(int userId, User user, UserConfig config, boolean confirmed, Object requestor) {
        // Sent as a request so that the requestor goes with the friend's user, config and
        // confirmed flag.
        sendRequest(new SaveFriendMessage(userId, user, config, confirmed), requestor);
    }

    public void saveDestination(long guid, Computer target, ComputerConfig config, String manifestPath, boolean confirmed,
            Object requestor) {
        // Like saveFriend: target, config, manifest path and confirmed flag go in one request with
        // the requestor.
        sendRequest(new SaveDestinationMessage(guid, target, config, manifestPath, confirmed), requestor);
    }

    public void pauseBackup(long guid, long resumeTime) {
        sendMessage(new PauseBackupMessage(guid, resumeTime));
    }

    public void updateAccountInformation(User svrUser, String licenseKey, boolean confirmed) {
        // Sent with a null requestor, as are getConfig, ping, the two copy-job requests and
        // sendComputerConnect; none of these takes a callback from its caller.
        sendRequest(new AccountMessage(svrUser, licenseKey, confirmed), null);
    }

    public void getConfig() {
        sendRequest(new GetConfigRequestMessage(), null);
    }

    public void updateConfig(ServiceConfig config, Object requestor) {
        sendRequest(new UpdateConfigRequestMessage(config), requestor);
    }

    public void ping(String data) {
        sendRequest(new PingRequestMessage(data), null);
    }

    public void sendCopyJobRequest(long jobId) {
        // Start and cancel use separate message types, each set up only with the job id through
        // its setter.
        CopyJobRequestMessage request = new CopyJobRequestMessage();
        request.setJobId(jobId);
        sendRequest(request, null);
    }

    public void sendCopyJobCancelRequest(long jobId) {
        CopyJobCancelRequestMessage request = new CopyJobCancelRequestMessage();
        request.setJobId(jobId);
        sendRequest(request, null);
    }

    public void sendComputerConnect(long targetGuid) {
        final ComputerConnectRequestMessage request = new ComputerConnectRequestMessage(targetGuid);
        sendRequest(request, null);
    }

    public void sendCreateFolder(String remotePath, Object callback) {
        // From here to the end, each method builds one request and sends it with the caller's
        // callback as the requestor.
        final CreateFolderRequestMessage request = new CreateFolderRequestMessage(remotePath);
        sendRequest(request, callback);
    }

    public void sendLoadRemotePath(String rootPath, boolean isRoot, FileFilter fileFilter, Object callback) {
        // The FileFilter goes inside the request with the path and the root flag.
        final LoadRemotePathRequestMessage request = new LoadRemotePathRequestMessage(rootPath, isRoot, fileFilter);
        sendRequest(request, callback);
    }

    public void getPasswordSalt(String username, String serverAddress, Object callback) {
        PasswordSaltRequestMessage request = new PasswordSaltRequestMessage(username, serverAddress);
        sendRequest(request, callback);
    }

    public void updateDataPassword(String newKey, boolean usePrivate, Object callback) {
        // The new key and the usePrivate flag travel together in one request.
        DataPasswordRequestMessage request = new DataPasswordRequestMessage(newKey, usePrivate);
        sendRequest(request, callback);
    }

    public void sendUseDataPassword(String dataKey, Object callback) {
        UseDataPasswordRequestMessage request = new UseDataPasswordRequestMessage(dataKey);
        sendRequest(request, callback);
    }

    public void sendVerifyGuestDataPassword(int userId, String dataKey, Object callback) {
        VerifyGuestDataPasswordRequestMessage request = new VerifyGuestDataPasswordRequestMessage(userId, dataKey);
        sendRequest(request, callback);
    }

    public void getWebLoginKey(Object callback) {
        WebLoginKeyRequestMessage request = new WebLoginKeyRequestMessage();
        sendRequest(request, callback);
    }

    public void sendAddFriendDestination(String offerCode, Object callback) {
        AddFriendDestinationRequestMessage request = new AddFriendDestinationRequestMessage(offerCode);
        sendRequest(request, callback);
    }

    public void sendResetBackupCode(Object callback) {
        // The request carries no fields; the callback is the only thing the caller supplies.
        ResetBackupCodeRequestMessage request = new ResetBackupCodeRequestMessage();
        sendRequest(request, callback);
    }
}

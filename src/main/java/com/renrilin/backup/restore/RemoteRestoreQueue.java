package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.file.FileManifestEntryRemovedException;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.IOException;

/**
 * <p>
 * Restore queue that streams each file version's metadata and backup data blocks from the manifest
 * to a remote backup entity.
 * </p>
 */
public class RemoteRestoreQueue extends RestoreQueue
{
    private static Logger log = LoggerFactory.getLogger( RemoteRestoreQueue.class );

    public RemoteRestoreQueue( BackupServerV1 backupSource, ManifestManager manifestManager, SecureRestoreJob job )
    {
        super( backupSource, manifestManager, job );
    }

    /**
     * Result OK means every block was sent. A missing version data entry throws a plain Exception,
     * which is not caught here and reaches the caller.
     */
    protected RestoreResult processRestoreTodo( IBackupEntity backupEntity, SecureFileVersion secureFileVersion )
        throws QueueNotRunning, Exception
    {
        RestoreResult restoreResult;
        log.trace( msg( "Remote restoring: " + secureFileVersion ) );
        Stopwatch timer = new Stopwatch();
        RestoreResult.ResultCode resultCode = RestoreResult.ResultCode.OK;
        try
        {
            FileHistory fileHistory = env.getManifest().getFileManifest().getFileHistory( secureFileVersion.getFileId() );

            VersionData versionData = fileHistory.getVersionData( secureFileVersion.getTimestamp() );
            if ( versionData == null )
                throw new Exception( "Missing version data during restore! - " + this );

            long[] blockList = fileHistory.getBlockList( secureFileVersion.getTimestamp() );
            // Returns UNKNOWN before any message is sent, so the remote side never hears of this
            // file.
            if ( blockList == null )
            {
                log.warn( msg( "BAD block list, skipping remote restore for file!" ) );
                restoreResult = new RestoreResult( RestoreResult.ResultCode.UNKNOWN, secureFileVersion.getFileId().asHex() );
                return restoreResult;
            }

            // get the metadata
            RestoreMetadata rm = getRestoreMetadata( fileHistory, secureFileVersion );

            // send the first message
            backupEntity.sendMessage( new FileRestoreStartedMessage( secureFileVersion, versionData.getHandlerId(),
                                                                 blockList.length, rm ) );

            // We will only stream blocks back for a file version if it isn't a directory
            if ( !secureFileVersion.isDirectory() )
            {
                // Blocks are sent in block-list order, and each sent block is also passed to
                // trackRestoreData so the source can count it.
                if ( blockList.length > 0 )
                {
                    for ( long blockNumber : blockList )
                    {

                        BackupData backupData = env.getManifest().getBackupData( blockNumber );
                        if ( backupData != null && !backupData.isRemoved() )
                        {
                            backupEntity.sendMessage( new RestoreBackupDataMessage( backupData ) );
                            trackRestoreData( backupData );
                        }
                        else
                        {
                            // Thrown after the start message and any earlier blocks were sent. The
                            // catch below then turns the partial file into an UNKNOWN result, and
                            // the rest of the list is not sent.
                            throw new RestoreHandler.BlockNotFoundException(
                                msg( "Block NOT FOUND for blockNumber=" + blockNumber ) );
                        }

                    }
                }
            }
        }
        catch ( RestoreHandler.BlockNotFoundException e )
        {
            log.warn( msg( "BlockNotFoundException while remote restoring. Skipping! " + e ) );
            resultCode = RestoreResult.ResultCode.UNKNOWN;
        }
        catch ( FileManifestEntryRemovedException e )
        {
            DebugException d = new DebugException( "FileManifestEntryRemovedException while remote restoring. Skipping! " + e, e );
            // The wrapping DebugException is passed as a log argument so its stack trace is logged
            // with the warning.
            log.warn( d.getMessage(), new Object[] { d } );
            resultCode = RestoreResult.ResultCode.UNKNOWN;
        }

        // The result carries the file id in hex, whatever the result code. Exceptions other than
        // the two caught above skip this and propagate.
        restoreResult = new RestoreResult( resultCode, secureFileVersion.getFileId().asHex() );
        log.trace( msg( "Done executing remote restore. " + secureFileVersion.getVersion().getSourceLength() +
                        " bytes, time(ms): " + timer.getElapsed() + ", result=" + restoreResult ) );
        return restoreResult;
    }

    /**
     * Returns null when there is no version data, when the metadata block number is -1 (no
     * metadata block), or when the block is missing or removed. The caller sends the start message
     * with that null.
     */
    private RestoreMetadata getRestoreMetadata( FileHistory fileHistory, SecureFileVersion secureFileVersion )
        throws IOException
    {
        RestoreMetadata rm = null;

        VersionData versionData = fileHistory.getVersionData( secureFileVersion.getTimestamp() );

        if ( versionData != null )
        {
            long metadataBlockNum = versionData.getMetadataBlockNumber();

            if ( metadataBlockNum != -1 )
            {
                BackupData data = env.getManifest().getBackupData( metadataBlockNum );
                if ( data != null && !data.isRemoved() )
                {
                    // Copies the block's number, its data buffer's backing array, checksum and
                    // type into the restore metadata.
                    rm = new RestoreMetadata( data.getBlockNumber(), data.getDataBuffer().array(),
                                              data.getSourceStrongChecksum(), data.getType() );
                }
                else
                {
                    log.warn( msg( "Block not found for metadata - metadataBlockNum=" + metadataBlockNum ) );
                }
            }
        }

        return rm;
    }

    protected boolean isOk()
    {
        // The queue stays runnable only while the backup source is authorized.
        return backupSource.isAuthorized();
    }

    protected void kill( final String msg, final Throwable e )
    {
        super.kill( msg, e );
        // Runs after the base kill and tells the source to stop its remote restore.
        backupSource.stopRemoteRestore( false, 0 );
    }

    protected void restoreStarted( RestoreJob job )
        throws Exception
    {
        // The source records the start before the remote side is told.
        backupSource.restoreStarted( job );
        backupSource.sendMessage( new RestoreStartedMessage() );
    }

    protected void restoreStopped( boolean completed, boolean error )
        throws Exception
    {
        // Without stats from the source, the job's completion and counts are left as they were. It
        // is still reported as stopped below.
        RestoreStats rs = backupSource.getRemoteRestoreStats();
        if ( rs != null )
        {
            restoreJob.setCompleted( completed, rs.getProblemCount(), rs.getFailedChecksumCount() );
            restoreJob.setNumFilesRestored( rs.getNumFilesRestored() );
            restoreJob.setNumBytesRestored( rs.getNumBytesRestored() );
        }

        backupSource.restoreStopped( restoreJob );
        // The stop message carries the job's session timestamp so the remote side can match it to
        // its session.
        backupSource.sendMessage( new RestoreStoppedMessage( completed, error, restoreJob.getSessionTimestamp() ) );
    }


    protected void notifyFileRestoreStarted( SecureFileVersion secureFileVersion )
        throws Exception
    {
        backupSource.fileRestoreStarted( secureFileVersion );
    }

    @Override
    public void trackRestoreData( BackupData backupData )
    {
        // Called once for each block sent by processRestoreTodo.
        backupSource.restoreBackupData( backupData );
    }

    protected void notifyFileRestoreDone( SecureFileVersion secureFileVersion )
        throws Exception
    {
        backupSource.fileRestoreDone( secureFileVersion );
    }

    protected void notifyFileRestoreFailed( SecureFileVersion secureFileVersion, RestoreResult result )
        throws Exception
    {
        // The source records the failure first, and then the remote side is sent the failed file
        // version.
        backupSource.fileRestoreFailed( secureFileVersion, result );
        backupSource.sendMessage( new FileRestoreFailedMessage( secureFileVersion ) );
    }

    @Override
    public String toString()
    {
        final StringBuffer buffer = new StringBuffer();
        buffer.append( "RemoteRestoreQueue@" ).append( hashCode() ).append( "[ " );
        buffer.append( super.toString() );
        buffer.append( "]" );
        return buffer.toString();
    }

}

/*
 * Static builders that turn engine keys and values into protobuf messages: plan maintenance
 * starts, paged children and version queries over plan files, file-tree metadata requests, and the
 * started, stopped and data-key-changed notices. Each key is reduced to its primitive with
 * asPrimitive. Every byte array is copied into a ByteString, so later changes to a caller's arrays
 * do not alter a built message. Nothing is kept between calls.
 */
package com.renrilin.engine.v3;

import com.google.protobuf.ByteString;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.protos.shared.RestoreMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages;
import com.renrilin.utils.Pair;

import java.util.Optional;
import java.util.Set;

/**
 * Builds the protobuf messages BackupClientV3 sends to its destination.
 */
public final class BackupClientV3MessageFactory {

    private BackupClientV3MessageFactory() {
    }

    public static PlanAdministrationMessages.StartArchiveMaintenanceMessage buildStartArchiveMaintenanceMessage(
            PlanUid planUid, boolean required) {
        return PlanAdministrationMessages.StartArchiveMaintenanceMessage.newBuilder()
                .setPlanUid(planUid.asPrimitive()).setRequired(required).build();
    }

    public static PlanAdministrationMessages.GetPlanFileChildrenRequest buildGetPlanFileChildrenRequest(
            Set<Pair<PlanUid, FileId>> planFiles, long timestamp, boolean includeDeleted,
            Optional<byte[]> batchVersion, int batchSize) {
        // One request can cover many plan files; each Pair adds a PlanFile entry holding the
        // plan's primitive UID and a copy of the file id bytes, in the set's iteration order.
        final PlanAdministrationMessages.GetPlanFileChildrenRequest.Builder builder =
                PlanAdministrationMessages.GetPlanFileChildrenRequest.newBuilder()
                        .setTimestamp(timestamp).setIncludeDeleted(includeDeleted).setBatchSize(batchSize);
        for (Pair<PlanUid, FileId> planFile : planFiles) {
            builder.addPlanFile(PlanAdministrationMessages.PlanFile.newBuilder()
                    .setPlanUid(planFile.getOne().asPrimitive())
                    .setFileId(ByteString.copyFrom(planFile.getTwo().array())));
        }
        // An empty Optional leaves the batch version unset in the request; a present one is copied
        // in.
        batchVersion.ifPresent(version -> builder.setBatchVersion(ByteString.copyFrom(version)));
        return builder.build();
    }

    public static PlanAdministrationMessages.GetPlanFileVersionsRequest buildGetPlanFileVersionsRequest(PlanUid planUid,
            FileId fileId, byte[] batchVersion, int batchSize) {
        final PlanAdministrationMessages.GetPlanFileVersionsRequest.Builder builder =
                PlanAdministrationMessages.GetPlanFileVersionsRequest.newBuilder().setPlanUid(planUid.asPrimitive())
                        .setFileId(ByteString.copyFrom(fileId.array())).setBatchSize(batchSize);
        // Here the same optional batch version is signalled by null instead of Optional: null
        // leaves the field unset.
        if (batchVersion != null) {
            builder.setBatchVersion(ByteString.copyFrom(batchVersion));
        }
        return builder.build();
    }

    public static RestoreMessages.FileTreeMetadataRequest buildFileTreeMetadataRequest(PlanUid planUid, FileId fileId,
            long timestamp, boolean includeDeleted) {
        return RestoreMessages.FileTreeMetadataRequest.newBuilder().setPlanUid(planUid.asPrimitive())
                .setFileId(ByteString.copyFrom(fileId.array())).setTimestamp(timestamp)
                .setIncludeDeleted(includeDeleted).build();
    }

    /**
     * The started and stopped notices carry the same source, destination and plan keys, with the
     * target GUID placed in the destination field.
     */
    public static PlanAdministrationMessages.BackupClientV3StartedMessage buildBackupClientV3StartedMessage(
            ComputerGuid sourceGuid, DestinationGuid targetGuid, PlanUid planUid) {
        return PlanAdministrationMessages.BackupClientV3StartedMessage.newBuilder()
                .setSourceGuid(sourceGuid.asPrimitive()).setDestinationGuid(targetGuid.asPrimitive())
                .setPlanUid(planUid.asPrimitive()).build();
    }

    public static PlanAdministrationMessages.BackupClientV3StoppedMessage buildBackupClientV3StoppedMessage(
            ComputerGuid sourceGuid, DestinationGuid targetGuid, PlanUid planUid, BackupStopCode stopCode,
            long lastBackupTimestamp, long lastCompletedBackupTimestamp) {
        // The stop code travels as the enum constant's name, so renaming a BackupStopCode constant
        // changes what is sent.
        return PlanAdministrationMessages.BackupClientV3StoppedMessage.newBuilder()
                .setSourceGuid(sourceGuid.asPrimitive()).setDestinationGuid(targetGuid.asPrimitive())
                .setPlanUid(planUid.asPrimitive()).setStopCode(stopCode.name())
                .setLastBackupTimestamp(lastBackupTimestamp)
                .setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp).build();
    }

    public static PlanAdministrationMessages.BackupClientV3DataKeyChangedMessage buildBackupClientV3DataKeyChangedMessage(
            IDigestValue dataKeyChecksum, ComputerGuid sourceGuid, DestinationGuid targetGuid, PlanUid planUid) {
        // Only a checksum of the data key is sent, its bytes copied from getBytes.
        return PlanAdministrationMessages.BackupClientV3DataKeyChangedMessage.newBuilder()
                .setDataKeyChecksum(ByteString.copyFrom(dataKeyChecksum.getBytes()))
                .setSourceGuid(sourceGuid.asPrimitive()).setDestinationGuid(targetGuid.asPrimitive())
                .setPlanUid(planUid.asPrimitive()).build();
    }
}

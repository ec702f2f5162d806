/*
 * Static conversions between the engine's local storage objects and the protobuf records kept in
 * the key-value tables, each direction mirroring its counterpart field by field. Plan uid sets are
 * stored as lists of longs, file types by enum constant name, and backup session tags as flat
 * records of plan, destination and data sync uids, so each pair of methods must change together.
 * The path of a file activity is never written into its record; the caller supplies it again when
 * reading.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.BackupSessionTag;
import com.renrilin.engine.v3.localstorage.DataSyncUid;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.protos.client.V3LocalStorage.BackupSessionTagRecord;
import com.renrilin.protos.client.V3LocalStorage.FileActivityQueuePointer;
import com.renrilin.protos.client.V3LocalStorage.FileActivityRecord;
import com.renrilin.protos.client.V3LocalStorage.FileType;
import com.renrilin.protos.client.V3LocalStorage.HashValue;
import com.renrilin.protos.client.V3LocalStorage.LocalFileRecord;
import com.renrilin.protos.client.V3LocalStorage.PlanDataRecord;
import com.renrilin.protos.client.V3LocalStorage.ScanStatsRecord;
import com.google.protobuf.ByteString;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts between the engine's local storage types and their stored protobuf records.
 */
public class LocalStorageAdapter {

	/**
	 * Wraps the stored queue pointer through FileActivityQueueTableMapping.of; nothing else is
	 * read from it here.
	 */
	public static FileActivityQueueTableMapping toQueueTableMapping(FileActivityQueuePointer queuePointer) {
		return FileActivityQueueTableMapping.of(queuePointer);
	}

	/**
	 * The event's path is not written, so a record alone cannot give it back; toFileActivityEvent
	 * takes the path as a separate argument.
	 */
	public static FileActivityRecord toFileActivityRecord(FileActivityEvent event) {
		return FileActivityRecord.newBuilder().setFileType(toProtoFileType(event.getFileType()))
				.setLastMod(event.getLastMod()).setLength(event.getLength())
				.setIsUntrackedParentPath(event.isUntrackedParentPath()).setIsDeletedEvent(event.isDeletedEvent())
				.addAllExcludedForPlanUids(toLongs(event.getExcludedForPlanUids())).build();
	}

	/**
	 * Rebuilds the event from the path the caller supplies plus the record's fields, which are the
	 * same fields toFileActivityRecord writes.
	 */
	public static FileActivityEvent toFileActivityEvent(String path, FileActivityRecord record) {
		return new FileActivityEvent(path, toJavaFileType(record.getFileType()), record.getLastMod(),
				record.getLength(), record.getIsUntrackedParentPath(), record.getIsDeletedEvent(),
				toPlanUids(record.getExcludedForPlanUidsList()));
	}

	/** The local file view's record of a file (its metadata checksum is not kept: it is read again when needed). */
	public static LocalFileRecord toLocalFileRecord(LocalFile localFile) {
		// Same base fields as a file activity record, plus the included and excluded session tags
		// added below.
		LocalFileRecord.Builder builder = LocalFileRecord.newBuilder()
				.setFileType(toProtoFileType(localFile.getFileType())).setLastModified(localFile.getLastModified())
				.setLength(localFile.getLength()).setIsUntrackedParentPath(localFile.isUntrackedParentPath())
				.setIsDeletedEvent(localFile.isDeletedEvent())
				.addAllExcludedForPlanUids(toLongs(localFile.getExcludedForPlanUids()));
		// Included and excluded tags go to separate repeated fields so toLocalFile can rebuild the
		// two sets apart.
		for (BackupSessionTag tag : localFile.getSessionTags()) {
			builder.addBackupSessionTagRecord(toBackupSessionTagRecord(tag));
		}
		for (BackupSessionTag tag : localFile.getExcludedTags()) {
			builder.addBackupSessionExcludedTagRecord(toBackupSessionTagRecord(tag));
		}
		return builder.build();
	}

	/**
	 * Tags from each repeated field go into their own set, so a tag stored twice in one field
	 * becomes a single entry.
	 */
	public static LocalFile toLocalFile(LocalFileRecord record) {
		Set<BackupSessionTag> tags = new HashSet<>();
		for (BackupSessionTagRecord tag : record.getBackupSessionTagRecordList()) {
			tags.add(toBackupSessionTag(tag));
		}
		Set<BackupSessionTag> excludedTags = new HashSet<>();
		for (BackupSessionTagRecord tag : record.getBackupSessionExcludedTagRecordList()) {
			excludedTags.add(toBackupSessionTag(tag));
		}
		return new LocalFile(toJavaFileType(record.getFileType()), record.getLastModified(), record.getLength(),
				record.getIsUntrackedParentPath(), record.getIsDeletedEvent(),
				toPlanUids(record.getExcludedForPlanUidsList()), null, tags, excludedTags);
	}

	/**
	 * Copies the five scan fields one by one; a field added to ScanStats must be added here and in
	 * toScanStatsRecord, or it is lost on reload.
	 */
	public static ScanStats toScanStats(ScanStatsRecord record) {
		ScanStats stats = new ScanStats();
		stats.setScanning(record.getScanning());
		stats.setNumFilesScanned(record.getNumFilesScanned());
		stats.setNumBytesScanned(record.getNumBytesScanned());
		stats.setLastScanStartedTs(record.getLastScanStartedTs());
		stats.setLastScanSucceededTs(record.getLastScanSucceededTs());
		return stats;
	}

	public static ScanStatsRecord toScanStatsRecord(ScanStats stats) {
		return ScanStatsRecord.newBuilder().setScanning(stats.isScanning())
				.setNumFilesScanned(stats.getNumFilesScanned()).setNumBytesScanned(stats.getNumBytesScanned())
				.setLastScanStartedTs(stats.getLastScanStartedTs())
				.setLastScanSucceededTs(stats.getLastScanSucceededTs()).build();
	}

	/**
	 * toByteArray copies the bytes out of the ByteString, so the value shares no storage with the
	 * record.
	 */
	public static SHA256Value toSHA256Value(HashValue hash) {
		return new SHA256Value(hash.getValue().toByteArray());
	}

	/**
	 * ByteString.copyFrom copies the hash's bytes, so later changes to that array do not reach the
	 * record.
	 */
	public static HashValue toProtoHashValue(SHA256Value hash) {
		return HashValue.newBuilder().setValue(ByteString.copyFrom(hash.getBytes())).build();
	}

	/**
	 * The hash is required: a null hash throws a NullPointerException when toProtoHashValue reads
	 * its bytes.
	 */
	public static PlanDataRecord toPlanDataRecord(ScanStats stats, SHA256Value userExcludesHash) {
		return PlanDataRecord.newBuilder().setScanStats(toScanStatsRecord(stats))
				.setUserExcludesHash(toProtoHashValue(userExcludesHash)).build();
	}

	/**
	 * Flattens the tag into the plan and destination uids of its session id and its data sync uid;
	 * toBackupSessionTag rebuilds it from the same three fields.
	 */
	private static BackupSessionTagRecord toBackupSessionTagRecord(BackupSessionTag tag) {
		return BackupSessionTagRecord.newBuilder().setPlanUid(tag.getBackupSessionId().getPlanUid().asPrimitive())
				.setDestinationUid(tag.getBackupSessionId().getDestinationGuid().asPrimitive())
				.setDataSyncUid(tag.getDataSyncUid().asPrimitive()).build();
	}

	private static BackupSessionTag toBackupSessionTag(BackupSessionTagRecord record) {
		return new BackupSessionTag(
				new BackupSessionId(PlanUid.of(record.getPlanUid()), DestinationGuid.of(record.getDestinationUid())),
				DataSyncUid.of(record.getDataSyncUid()));
	}

	/**
	 * Maps by constant name: a proto constant with no Java constant of the same name makes valueOf
	 * throw IllegalArgumentException, so both enums must keep matching names.
	 */
	private static com.renrilin.transport.FileType toJavaFileType(FileType protoFileType) {
		return com.renrilin.transport.FileType.valueOf(protoFileType.name());
	}

	/**
	 * Same name-based mapping in the other direction, with the same failure for a missing name.
	 */
	private static FileType toProtoFileType(com.renrilin.transport.FileType fileType) {
		return FileType.valueOf(fileType.name());
	}

	/**
	 * The list order follows the set's iteration order and carries no meaning.
	 */
	private static List<Long> toLongs(Set<PlanUid> planUids) {
		List<Long> longs = new java.util.ArrayList<>();
		for (PlanUid planUid : planUids) {
			longs.add(planUid.asPrimitive());
		}
		return longs;
	}

	/**
	 * Duplicate longs in the record collapse into one plan uid.
	 */
	private static Set<PlanUid> toPlanUids(List<Long> longs) {
		Set<PlanUid> planUids = new HashSet<>();
		for (Long l : longs) {
			planUids.add(PlanUid.of(l));
		}
		return planUids;
	}
}

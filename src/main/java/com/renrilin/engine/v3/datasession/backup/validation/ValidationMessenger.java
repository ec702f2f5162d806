/*
 * Builds protobuf validation requests for a backup session and sends each one synchronously to a
 * remote peer, returning the typed response or null. Every public-facing method puts the session's
 * plan uid into a request, adds its own fields and hands it to the private sendRequest helper.
 * Those fields are data key hash bytes, security key type, secure paths, block checksums, entry
 * positions or page tokens. sendRequest wraps the message, blocks on a BlockingRequester and
 * unwraps the reply. The only shared state is the static logger, and no method here depends on
 * another having been called first.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import com.ixlatra.common.peer.BlockingRequester;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.v3.ValidationMessages.BlockContainmentCheckRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.BlockContainmentCheckResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.CompleteValidationRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.CompleteValidationResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.DeletedFilesRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.DeletedFilesResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.FileChainClearRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.FileChainClearResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.LatestFileVersionsRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.LatestFileVersionsResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.MaintRemovedItemsClearRequest;
import com.renrilin.protos.shared.v3.ValidationMessages.MaintRemovedItemsClearResponse;
import com.renrilin.protos.shared.v3.ValidationMessages.MaintRemovedItemsRetrieveRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.MaintRemovedItemsRetrieveResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.SentBlockChecksumsRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.SentBlockChecksumsResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.StartValidationRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.StartValidationResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.SyncDataKeyPropertiesRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.SyncDataKeyPropertiesResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.ValidationSyncRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.ValidationSyncResponseMessage;
import com.renrilin.protos.shared.v3.ValidationStructure;
import com.renrilin.protos.shared.v3.ValidationStructure.ItemType;
import com.renrilin.protos.shared.v3.ValidationStructure.MinimalBlockInfo;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ValidationMessenger
{
	/**
	 * Static logger whose output is tagged with the "V3E::" prefix.
	 */
	private static final Logger log = LoggerFactory.getLogger(ValidationMessenger.class, "V3E::");

	/**
	 * Wraps req through ProtoFactory, sends it to peer and waits for the reply, then casts the
	 * reply's message to respType. It returns null when the requester does not report SUCCESS, or
	 * when it reports SUCCESS but has no response wrapper. Every caller, and every public method
	 * here, can therefore return null and must be checked.
	 */
	private <R extends Message> R sendRequest(Message req, Class<R> respType, RemotePeer peer)
	{
		// Wrap the request in a ProtoWrapper
		ProtoWrapper wrapper = ProtoFactory.wrapMessage(req);
		// Only a message that ProtoFactory wraps as a RequestProtoWrapper can be sent; any other
		// wrapper kind throws DebugRuntimeException before anything goes to the peer.
		if (! (wrapper instanceof RequestProtoWrapper))
		{
			throw new DebugRuntimeException();
		}

		RequestProtoWrapper request = (RequestProtoWrapper) wrapper;

		// The no-op telemeter means these exchanges record no message-handling telemetry.
		BlockingRequester<RequestProtoWrapper, ResponseProtoWrapper> blockingRequester = new BlockingRequester<RequestProtoWrapper, ResponseProtoWrapper>(
				peer, request, respType, MessageHandlingTelemeter.noOpTelemeter());

		blockingRequester.sendAndBlock();
		// The result is read only after sendAndBlock has returned, so it reflects the finished
		// exchange.
		BlockingRequester.Result result = blockingRequester.getResult();

		// Failures are not thrown: any non-SUCCESS result is logged at warn with the request
		// class, the expected response class and the result name, and is then turned into null.
		if (result != BlockingRequester.Result.SUCCESS)
		{
			log.warn("Unsuccessful sendAndBlock.  req={}, expected={}, resultType={}", req.getClass()
					.getName(), respType.getName(), result.name());
			return null;
		}

		ResponseProtoWrapper respWrapper = blockingRequester.getResponseMessage();

		// Guards the case of SUCCESS with no response wrapper, which would otherwise fail on
		// getMessage.
		if (respWrapper == null)
		{
			log
					.warn("sendAndBlock marked success with null proto wrapper response, req={}, expected={}, resultType={}",
							req.getClass().getName(), respType.getName(), result.name());
			return null;
		}

		return (R) respWrapper.getMessage();
	}

	/**
	 * Sends the same plan uid, data key checksum and key type as a validation sync request, but
	 * with no secure-path fields.
	 */
	@Deprecated
	SyncDataKeyPropertiesResponseMessage sendSyncDataKeyPropertiesRequestMessage(BackupSessionId backupSessionId, PlanArchiveSpec planArchiveSpec,
																 SecurityKeyType securityKeyType, RemotePeer peer)
	{
		// The checksum is a ByteString copy of the plan's data key hash bytes. The key type is
		// mapped by enum constant name, so valueOf throws IllegalArgumentException if the proto
		// enum has no constant with that name.
		SyncDataKeyPropertiesRequestMessage request = SyncDataKeyPropertiesRequestMessage.newBuilder()
				.setPlanUid(backupSessionId.getPlanUid().asPrimitive())
				.setSecureDataKeyChecksum(ByteString.copyFrom(planArchiveSpec.getBackupCiphers().getDataKey().getHash().getBytes()))
				.setSecurityKeyType(CoreStructure.SecurityKeyType.valueOf(securityKeyType.name()))
				.build();

		return  sendRequest(request, SyncDataKeyPropertiesResponseMessage.class, peer);

	}

	/**
	 * Overload without a path set: the request goes out with updateSecurePathSet false and no
	 * secure paths.
	 */
	ValidationSyncResponseMessage sendValidationSyncRequestMessage(BackupSessionId backupSessionId,
																	   PlanArchiveSpec planArchiveSpec,
																	   SecurityKeyType securityKeyType,
																	   RemotePeer peer)
	{
		return sendValidationSyncRequestMessage(backupSessionId, planArchiveSpec, securityKeyType, peer, Optional.empty());
	}

	/**
	 * Overload that sends every path in securePathSet and sets updateSecurePathSet true;
	 * Optional.of throws NullPointerException if securePathSet is null.
	 */
	ValidationSyncResponseMessage sendValidationSyncRequestMessage(BackupSessionId backupSessionId,
																						PlanArchiveSpec planArchiveSpec,
																						SecurityKeyType securityKeyType,
																						RemotePeer peer,
																						SecurePathSet securePathSet)
	{
		return sendValidationSyncRequestMessage(backupSessionId,
				planArchiveSpec,
				securityKeyType,
				peer,
				Optional.of(securePathSet));
	}

	/**
	 * Shared builder behind both public overloads; the checksum and key type are derived the same
	 * way as in the data key sync request.
	 */
	private ValidationSyncResponseMessage sendValidationSyncRequestMessage(BackupSessionId backupSessionId,
																			   PlanArchiveSpec planArchiveSpec,
																			   SecurityKeyType securityKeyType,
																			   RemotePeer peer,
																			   Optional<SecurePathSet> securePathSet)
	{
		ValidationSyncRequestMessage.Builder messageBuilder = ValidationSyncRequestMessage.newBuilder()
				.setPlanUid(backupSessionId.getPlanUid().asPrimitive())
				.setSecureDataKeyChecksum(ByteString.copyFrom(planArchiveSpec.getBackupCiphers()
						.getDataKey()
						.getHash()
						.getBytes()))
				.setSecurityKeyType(CoreStructure.SecurityKeyType.valueOf(securityKeyType.name()));

		// Only send the secure paths when a path set was given
		messageBuilder.setUpdateSecurePathSet(securePathSet.isPresent());
		if (securePathSet.isPresent())
		{
			// Each path becomes one SecurePath entry built from its compare path and selected
			// flag, in getAllPaths order. An empty set still sends updateSecurePathSet true but
			// with zero entries, which is different from passing no set at all.
			for (Path securePath : securePathSet.get().getAllPaths())
			{
				ValidationStructure.SecurePath securePathStruct = ValidationStructure.SecurePath.newBuilder()
						.setPath(securePath.getComparePath())
						.setSelected(securePath.isSelected())
						.build();

				messageBuilder.addSecurePath(securePathStruct);
			}
		}

		return  sendRequest(messageBuilder.build(), ValidationSyncResponseMessage.class, peer);
	}

	/**
	 * Carries only the plan uid.
	 */
	StartValidationResponseMessage sendStartValidationRequest(BackupSessionId backupSessionId, RemotePeer peer)
	{
		StartValidationRequestMessage request = StartValidationRequestMessage.newBuilder()
				.setPlanUid(backupSessionId.getPlanUid().asPrimitive())
				.build();
		return sendRequest(request, StartValidationResponseMessage.class, peer);
	}

	/**
	 * Carries only the plan uid.
	 */
	CompleteValidationResponseMessage sendCompleteValidationRequest(BackupSessionId backupSessionId, RemotePeer peer)
	{
		CompleteValidationRequestMessage request = CompleteValidationRequestMessage.newBuilder()
				.setPlanUid(backupSessionId.getPlanUid().asPrimitive())
				.build();
		return sendRequest(request, CompleteValidationResponseMessage.class, peer);
	}

	/**
	 * Carries only the plan uid.
	 */
	FileChainClearResponseMessage sendFileChainClearRequest(BackupSessionId backupSessionId, RemotePeer peer)
	{
		FileChainClearRequestMessage request = FileChainClearRequestMessage.newBuilder()
				.setPlanUid(backupSessionId.getPlanUid().asPrimitive())
				.build();
		return sendRequest(request, FileChainClearResponseMessage.class, peer);
	}

	/**
	 * Each checksum in the batch's sentBlockChecksums is copied from its array() into a
	 * MinimalBlockInfo that has only the source block checksum set, keeping list order. An empty
	 * batch sends a request with no checksums.
	 */
	BlockContainmentCheckResponseMessage sendBlockContainmentCheckRequest(BackupSessionId backupSessionId,
			FileChainReconciler.SentBlockChecksumsBatch batch, RemotePeer peer)
	{
		List<MinimalBlockInfo> infos = batch.sentBlockChecksums.stream()
				.map(x -> MinimalBlockInfo.newBuilder()
						.setSrcBlockChecksum(ByteString.copyFrom(x.array()))
						.build())
				.collect(Collectors.toList());
		BlockContainmentCheckRequestMessage request = BlockContainmentCheckRequestMessage.newBuilder()
				.setPlanUid(backupSessionId.getPlanUid().asPrimitive())
				.addAllBlockChecksums(infos)
				.build();

		return sendRequest(request, BlockContainmentCheckResponseMessage.class, peer);
	}

	/**
	 * Requests removed items for the plan, optionally from a given entry position.
	 */
	MaintRemovedItemsRetrieveResponseMessage sendMaintRemovedItemsRetrieveRequest(BackupSessionId backupSessionId,
			Integer startEntryNum, ItemType startEntryType, RemotePeer peer)
	{
		MaintRemovedItemsRetrieveRequestMessage.Builder requestBuilder =
			MaintRemovedItemsRetrieveRequestMessage.newBuilder();

		requestBuilder.setPlanUid(backupSessionId.getPlanUid().asPrimitive());
		// The start type is sent only together with the start number. A null startEntryNum leaves
		// both start fields unset, so the type argument is then ignored.
		if (startEntryNum != null)
		{
			requestBuilder.setStartEntryNum(startEntryNum);
			requestBuilder.setStartEntryType(startEntryType);
		}
		return sendRequest(requestBuilder.build(), MaintRemovedItemsRetrieveResponseMessage.class, peer);
	}

	MaintRemovedItemsClearResponse sendMaintRemovedItemsClearRequest(BackupSessionId backupSessionId, RemotePeer peer)
	{
		MaintRemovedItemsClearRequest request = MaintRemovedItemsClearRequest.newBuilder()
				.setPlanUid(backupSessionId.getPlanUid().asPrimitive())
				.build();
		return sendRequest(request, MaintRemovedItemsClearResponse.class, peer);
	}

	/**
	 * The long page token is always set, including 0.
	 */
	SentBlockChecksumsResponseMessage sendSentBlockChecksumsRequest(BackupSessionId backupSessionId,
			long pageToken, RemotePeer peer)
	{
		SentBlockChecksumsRequestMessage request = SentBlockChecksumsRequestMessage.newBuilder()
				.setPlanUid(backupSessionId.getPlanUid().asPrimitive())
				.setPageToken(pageToken)
				.build();
		return sendRequest(request, SentBlockChecksumsResponseMessage.class, peer);
	}

	/**
	 * Unlike the deleted-files request, the page token is set unconditionally.
	 */
	LatestFileVersionsResponseMessage sendLatestFileVersionsRequestMessage(BackupSessionId backupSessionId,
																		   ByteString pageToken,
																		   RemotePeer peer)
	{
		LatestFileVersionsRequestMessage request = LatestFileVersionsRequestMessage.newBuilder()
				.setPlanUid(backupSessionId.getPlanUid().asPrimitive())
				.setPageToken(pageToken)
				.build();
		return sendRequest(request, LatestFileVersionsResponseMessage.class, peer);
	}

	DeletedFilesResponseMessage sendDeletedFilesRequestMessage(BackupSessionId backupSessionId,
															   ByteString pageToken,
															   RemotePeer peer)
	{
		DeletedFilesRequestMessage.Builder builder = DeletedFilesRequestMessage.newBuilder()
				.setPlanUid(backupSessionId.getPlanUid().asPrimitive());

		// A null token leaves the field unset, so the request carries the field's default value
		// instead of a token.
		if (pageToken != null)
		{
			builder.setPageToken(pageToken);
		}

		DeletedFilesRequestMessage request = builder.build();

		return sendRequest(request, DeletedFilesResponseMessage.class, peer);
	}
}

package com.ixlatra.stub.storage;

import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.messages.BackupDataMessage;
import com.renrilin.engine.v3.messages.FileDataItem;
import com.renrilin.engine.v3.messages.FileVersionInfo;
import com.renrilin.engine.v3.messages.TransportBlock;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.shared.v3.ValidationMessages.BlockContainmentCheckRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.BlockContainmentCheckResponseMessage;
import com.renrilin.protos.shared.v3.ValidationStructure.MinimalBlockInfo;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for a v3 storage server (the destination of the v3 engine's backup data pipe), which is not rebuilt. It is
 * a peer of the project's own peer layer listening on 127.0.0.1 under its guid, and it takes the engine's
 * BackupDataMessages: it keeps each file's blocks (as sent: compressed and encrypted with the plan's key, which it
 * does not hold) in order and the file's version once the batch ending the file has come. Of the v3 validation's
 * requests it answers the block containment check (which of the asked source block checksums it holds no block of,
 * over all it holds, whatever the plan); it answers nothing else and checks nothing.
 * <p>
 * Start: {@code java -cp "$CP" com.ixlatra.stub.storage.StorageStandIn [guid=4300] [port=4293]}; the engine's plan
 * network names it as a ready storage peer (its guid) of a destination.
 */
public class StorageStandIn {

	/** One file as received: its blocks in the order they came, and its version. */
	public static class StoredFile {
		private final List<TransportBlock> blocks = new ArrayList<>();
		private volatile FileVersionInfo version;

		public synchronized List<TransportBlock> getBlocks() {
			return new ArrayList<>(blocks);
		}

		public FileVersionInfo getVersion() {
			return version;
		}
	}

	private final Peer peer;
	private final Map<Long, StoredFile> byTransaction = new ConcurrentHashMap<>();
	private final Map<FileId, StoredFile> files = new ConcurrentHashMap<>();

	public StorageStandIn(long guid, int port) throws Exception {
		peer = PeerFactory.getInstance().create(guid);
		peer.addAgent(new Receiver());
		peer.listen(new PeerLocation(guid, new Location("127.0.0.1", port)));
	}

	public PeerLocation getLocation() {
		return peer.getLocation();
	}

	/** The files whose version has come, by file id. */
	public Map<FileId, StoredFile> getFiles() {
		return Collections.unmodifiableMap(files);
	}

	public void stop() {
		peer.close();
	}

	/** Receives the engine's messages on each session. */
	public class Receiver implements IPeerAgent {

		@Override
		public void startUp(Session session) {
			session.setMessageReceiver(new MessageReceiverProxy(this), BackupDataMessage.class);
			session.setMessageReceiver(new MessageReceiverProxy(this), RequestProtoWrapper.class);
		}

		@Override
		public void tearDown(Session session) {
		}

		public void receiveMessage(BackupDataMessage message) {
			for (FileDataItem item : message.getFileDataItems()) {
				StoredFile file = byTransaction.computeIfAbsent(item.getTxId(), id -> new StoredFile());
				synchronized (file) {
					file.blocks.addAll(item.getTransportBlocks());
				}
				if (item.getFileVersionInfo() != null) {
					file.version = item.getFileVersionInfo();
					byTransaction.remove(item.getTxId());
					files.put(item.getFileVersionInfo().getFileId(), file);
				}
			}
		}

		public void receiveMessage(RequestProtoWrapper request) throws MessageException {
			if (!(request.getProto() instanceof BlockContainmentCheckRequestMessage)) {
				return;
			}
			Set<ByteString> held = new HashSet<>();
			for (Collection<StoredFile> stored : List.of(byTransaction.values(), files.values())) {
				for (StoredFile file : stored) {
					for (TransportBlock block : file.getBlocks()) {
						MD5Value checksum = block.getTransportBlockMetadata().getSourceChecksum();
						if (checksum != null) {
							held.add(ByteString.copyFrom(checksum.getArray()));
						}
					}
				}
			}
			BlockContainmentCheckResponseMessage.Builder response = BlockContainmentCheckResponseMessage.newBuilder();
			for (MinimalBlockInfo asked : ((BlockContainmentCheckRequestMessage) request.getProto()).getBlockChecksumsList()) {
				if (!held.contains(asked.getSrcBlockChecksum())) {
					response.addMissingBlocks(asked);
				}
			}
			request.reply(response.build());
		}
	}

	public static void main(String[] args) throws Exception {
		long guid = args.length > 0 ? Long.parseLong(args[0]) : 4300L;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 4293;
		StorageStandIn standIn = new StorageStandIn(guid, port);
		System.out.println("Storage stand-in " + guid + " listening on " + standIn.getLocation());
	}
}

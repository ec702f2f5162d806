/*
 * Connects a client peer to a StorageStandIn on loopback and stores one block through a
 * BackupDataMessage. It then asks ValidationMessenger whether two checksums are held and expects
 * only the unsent one to be reported missing. The block is sent and checked in separate messages,
 * so the check is retried until the answer names exactly one missing block.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.stub.storage.StorageStandIn;
import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.messages.BackupDataMessage;
import com.renrilin.engine.v3.messages.FileDataItem;
import com.renrilin.engine.v3.messages.TransportBlock;
import com.renrilin.engine.v3.messages.TransportBlockMetadata;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.protos.shared.v3.ValidationMessages.BlockContainmentCheckResponseMessage;
import com.google.protobuf.ByteString;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * A validation request gets its response: the block containment check goes through ValidationMessenger over the
 * project's peer layer to the storage stand-in on loopback, which answers from the blocks it holds.
 */
public class ValidationMessengerTest {

	private static final long STORAGE_GUID = 2101L;

	private StorageStandIn storage;
	private Peer client;

	@After
	public void tearDown() {
		// Either field stays null if the test failed before creating it, so each is checked before
		// it is closed or stopped.
		if (client != null) {
			client.close();
		}
		if (storage != null) {
			storage.stop();
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/**
	 * Returns 16 bytes, the length of an MD5, all equal to the seed, so md5(1) and md5(2) differ
	 * in every byte.
	 */
	private static byte[] md5(int seed) {
		byte[] bytes = new byte[16];
		Arrays.fill(bytes, (byte) seed);
		return bytes;
	}

	@Test
	public void blockContainmentCheckIsAnsweredWithTheMissingBlocks() throws Exception {
		storage = new StorageStandIn(STORAGE_GUID, freePort());
		client = PeerFactory.getInstance().create(42L);
		client.listen(new PeerLocation(42L, new Location("127.0.0.1", freePort())));
		// The returned peer is not kept; the test looks the storage peer up by its GUID instead.
		client.getPeerGroup().connectPeer(storage.getLocation(), storage.getLocation(), null);
		IPeerLayer peerLayer = client::getPeerGroup;
		RemotePeer toStorage = peerLayer.getPeerGroup().getPeer(STORAGE_GUID);
		long end = System.currentTimeMillis() + 15000;
		while (!toStorage.isConnected() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(toStorage.isConnected());

		// the storage holds one block, as the data pipe sends it
		FileDataItem item = new FileDataItem(1L);
		// The source and transport lengths of 3 match the three data bytes, and the block's
		// checksum is md5(1).
		item.addTransportBlock(new TransportBlock(new TransportBlockMetadata.Builder().sourceChecksum(new MD5Value(md5(1)))
				.sourceLength(3).transportLength(3).build(), new byte[] { 1, 2, 3 }));
		toStorage.sendMessage(new BackupDataMessage(Collections.singletonList(item)));

		BackupSessionId session = new BackupSessionId(PlanUid.of(7L), DestinationGuid.of(STORAGE_GUID));
		// The batch holds the stored block's checksum and one that was never sent, so md5(2) alone
		// should come back as missing.
		FileChainReconciler.SentBlockChecksumsBatch batch = new FileChainReconciler.SentBlockChecksumsBatch(
				Arrays.asList(ByteBuffer.wrap(md5(1)), ByteBuffer.wrap(md5(2))));
		BlockContainmentCheckResponseMessage response = null;
		end = System.currentTimeMillis() + 15000;
		// It retries with no pause for up to 15 seconds; an answer naming both blocks means the
		// stored block had not arrived yet.
		while ((response == null || response.getMissingBlocksCount() != 1) && System.currentTimeMillis() < end) {
			response = new ValidationMessenger().sendBlockContainmentCheckRequest(session, batch, toStorage);
		}
		assertNotNull("the storage answered", response);
		assertEquals(1, response.getMissingBlocksCount());
		assertEquals(ByteString.copyFrom(md5(2)), response.getMissingBlocks(0).getSrcBlockChecksum());
	}
}

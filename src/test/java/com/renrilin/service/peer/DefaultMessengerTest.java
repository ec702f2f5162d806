package com.renrilin.service.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.peer.PeerNetwork;
import com.ixlatra.stub.storage.StorageStandIn;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.messaging.Location;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;
import com.renrilin.protos.shared.v3.ValidationMessages.BlockContainmentCheckRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.BlockContainmentCheckResponseMessage;
import com.renrilin.protos.shared.v3.ValidationStructure.MinimalBlockInfo;
import com.google.protobuf.ByteString;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * A request to a storage node that is not connected goes through the node's split authority, and its response
 * comes back.
 */
public class DefaultMessengerTest {

	private static final long SPLIT_AUTHORITY_GUID = 2201L;
	private static final ComputerGuid NODE = ComputerGuid.of(2202L);

	private StorageStandIn storage;
	private Peer client;

	@After
	public void tearDown() {
		if (client != null) {
			client.close();
		}
		if (storage != null) {
			storage.stop();
		}
	}

	/**
	 * Opens a socket on port 0 so the OS picks a free port, reads the port number and closes the
	 * socket before returning it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	@Test
	public void requestToAnUnconnectedNodeGoesThroughItsSplitAuthority() throws Exception {
		storage = new StorageStandIn(SPLIT_AUTHORITY_GUID, freePort());
		client = PeerFactory.getInstance().create(42L);
		client.listen(new PeerLocation(42L, new Location("127.0.0.1", freePort())));
		RemotePeer toStorage = client.getPeerGroup().connectPeer(storage.getLocation(), storage.getLocation(), null);
		long end = System.currentTimeMillis() + 15000;
		while (!toStorage.isConnected() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(toStorage.isConnected());

		// The local guid is 41, and the first map sends NODE to the authority guid. The messenger
		// receives the peer layer below through a supplier of the client's peer group.
		DefaultMessenger messenger = new DefaultMessenger(new PeerNetwork(ComputerGuid.of(41L),
				Collections.singletonMap(NODE, SPLIT_AUTHORITY_GUID), Collections.emptyMap()), null);
		messenger.setPeerLayer(client::getPeerGroup);
		ByteString checksum = ByteString.copyFrom(new byte[16]);
		BlockContainmentCheckRequestMessage request = BlockContainmentCheckRequestMessage.newBuilder().setPlanUid(7L)
				.addBlockChecksums(MinimalBlockInfo.newBuilder().setSrcBlockChecksum(checksum)).build();

		BlockContainmentCheckResponseMessage response = messenger.sendRequest(NODE, request, BlockContainmentCheckResponseMessage.class);
		assertNotNull(response);
		// The first missing block echoes the checksum that was sent.
		assertEquals(checksum, response.getMissingBlocks(0).getSrcBlockChecksum());
		// Guid 2203 is not in the network map, so sendRequest returns null.
		assertNull("a node the network does not know is not reached", messenger.sendRequest(ComputerGuid.of(2203L), request,
				BlockContainmentCheckResponseMessage.class));
	}
}

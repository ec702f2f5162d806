/*
 * Frames messages over a non-blocking connection, each frame being a 6-byte header (short type id,
 * int payload length) followed by the payload. Inbound, read() feeds MessageBuffer, which checks
 * the header and passes each complete payload to addMessage. There, completed frames are built
 * into messages and handed over as one MessageQueuePacket at a time, with enqueued set until
 * messagesHandled releases the next batch. Outbound, sendMessage first sends a ClassMessage for
 * any type the session factory lacks. It then serializes the payload from shared memory,
 * encryption or toBytes, prepends the header and writes through the inherited send queue.
 * setSession and setMessageQueue must be called before traffic flows.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.net.Connection;
import com.renrilin.nio.net.DisconnectedException;
import com.renrilin.nio.net.SendBufferQueue;
import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.logging.Level;

public class MessageConnection extends Connection implements INetworkChannel {

	/**
	 * Two bytes for the short type id plus four for the int payload length.
	 */
	private static final int HEADER_LENGTH = 6;

	/**
	 * Payload sent when toBytes returns null.
	 */
	private static final byte[] EMPTY = new byte[0];

	/**
	 * Keeps a partly read frame between read() calls.
	 */
	private final MessageBuffer readBuffer;

	private MessageQueue messageQueue;
	/**
	 * A single packet is reused: its list is cleared and refilled only when enqueued is false, so
	 * at most one batch is outstanding.
	 */
	private MessageQueuePacket packet;
	private Session session;
	private ISecurityProvider securityProvider;
	/**
	 * Upper bound on the payload length accepted from a header, 20 MiB (20,971,520 bytes) by
	 * default.
	 */
	private int maxMessageSize = 20 * 1024 * 1024;

	/**
	 * Completed frames not yet built into messages; they pile up only while a packet is
	 * outstanding.
	 */
	final ArrayList<MessageListItem> messageList = new ArrayList<MessageListItem>(75);
	private int maxBufferSize = 64 * 1024;
	/**
	 * Sum of the payload sizes in messageList, checked against maxBufferSize by hasRoom.
	 */
	private int currentSize;
	private boolean enqueued;
	/**
	 * Guards read(), messagesHandled and close() against each other.
	 */
	private final Object[] readMonitor = new Object[0];

	// When true, all outgoing messages are sent as discardable.
	private boolean discardMessages = false;

	/**
	 * Creates a new MessageConnection.
	 */
	public MessageConnection() {
		readBuffer = new MessageBuffer();
		packet = new MessageQueuePacket(this);
	}

	void setDiscardMessages(boolean b) {
		discardMessages = b;
	}

	/**
	 * True from the moment a packet is added to the message queue until messagesHandled is called.
	 */
	public boolean isActive() {
		return enqueued;
	}

	public int getNumberPendingMessages() {
		return messageList.size();
	}

	private final void addMessage(short typeId, final ByteBuffer dataBuffer) {
		// Handle the remote class message immediately so that the class type is loaded
		// into the MessageFactory before it is needed.
		if (typeId == -32669) {
			// Items with this type id are cast to ClassMessage and registered with the factory at
			// once instead of joining messageList, so the type is known before later frames need
			// it.
			addClassMessage(typeId, dataBuffer);
		} else {
			MessageListItem item = new MessageListItem(typeId, dataBuffer);
			messageList.add(item);
			currentSize += item.dataBuffer.remaining();

			// If a packet is still outstanding, this call does nothing and the item waits for
			// messagesHandled.
			enqueueMessages();
		}
	}

	private final void enqueueMessages() {
		if (!enqueued) {
			packet.messages.clear();

			int numMessages = messageList.size();
			if (numMessages > 0) {
				// Messages are built in arrival order; if buildMessage throws, messageList is not
				// cleared and the exception propagates to the read path.
				for (int i = 0; i < numMessages; ++i) {
					MessageListItem item = messageList.get(i);
					IMessage message = buildMessage(item.typeId, item.dataBuffer);
					assert !(message instanceof ClassMessage);
					packet.messages.add(message);
				}

				messageList.clear();
				// Resetting the count lets hasRoom accept bytes again.
				currentSize = 0;

				packet.enqueuedTime = System.currentTimeMillis();
				// messageQueue must already be set, or the first completed batch fails here.
				messageQueue.add(packet);
				enqueued = true;

				if (log.isLoggable(Level.FINER)) {
					log.finer("enqueueMessages() enqueing/handling messages " + packet.messages);
				}
			}
		}
	}

	private final void addClassMessage(short typeId, final ByteBuffer dataBuffer) {
		ClassMessage message = (ClassMessage) buildMessage(typeId, dataBuffer);
		// The session comes from the built message, which buildMessage set to this connection's
		// session.
		Session session = message.getSession();
		IMessageFactory factory = session.getMessageFactory();
		long remoteId = message.getTypeId();
		Class<?> type = message.getType();
		if (type == null) {
			log.log(Level.WARNING, "SessionId: " + session.getSessionId()
					+ " Unable to load dynamic class for typeId " + remoteId);
		} else {
			factory.addType(remoteId, type);
		}
	}

	private final IMessage buildMessage(short typeId, final ByteBuffer dataBuffer) {
		try {
			// The backing array equals the payload, because MessageBuffer allocated it with
			// exactly dataLength bytes.
			byte[] messageData = dataBuffer.array();

			// lookup IMessage impl from typeId and populate it with messageData
			IMessage message = session.getMessageFactory().newInstance(typeId);
			if (message == null) {
				throw new DebugRuntimeException("buildMessage(): Disconnect! Unknown message typeId=" + typeId
						+ ", session=" + session + ", dataBuffer=" + dataBuffer);
			}

			message.setSession(session);
			// Decryption is applied only for ISecureMessage types when a provider exists, the same
			// condition sendMessage uses to encrypt.
			if (isMessageSecure(message)) {
				// decrypt data
				messageData = securityProvider.decrypt(session, messageData);
			}
			message.fromBytes(messageData);

			if (log.isLoggable(Level.FINER)) {
				log.finer("buildMessage() message built - typeId=" + typeId
						+ ", sessionId=" + ((session != null) ? ("" + session.getSessionId()) : "NA")
						+ ", message=" + message);
			}

			return message;
		}

		catch (Exception e) {
			throw new DebugRuntimeException("buildMessage(): Disconnect! Exception! typeId=" + typeId + ", session="
					+ session + ", dataBuffer=" + dataBuffer, e);
		}
	}

	@SuppressWarnings("unchecked")
	private final void notifyMessageType(IMessage message, boolean discardable) throws MessagingClosed,
			MessageException {
		IMessageFactory factory = session.getMessageFactory();
		// The first send of a remote id is preceded by a ClassMessage carrying the class, and only
		// then is the id recorded. If that send throws, addType is skipped and the next send of
		// the same type announces it again.
		long remoteId = message.getRemoteId();
		if (!factory.hasType(remoteId)) {
			Class<?> type = message.getClass();
			sendMessage(new ClassMessage(remoteId, (Class<? extends IMessage>) type), discardable);
			factory.addType(remoteId, type);
		}
	}

	private final boolean isMessageSecure(IMessage message) {
		return message instanceof ISecureMessage && securityProvider != null;
	}

	private static final int readIntoBuffer(ReadableByteChannel in, ByteBuffer buffer) throws IOException {
		// End of stream becomes an IOException, so read() always gets a count of zero or more.
		int bytesRead = in.read(buffer);
		if (bytesRead == -1) {
			throw new IOException("End-of-stream - in=" + in);
		}
		return bytesRead;
	}

	/**
	 * Determines if the incoming message buffer has room for another message.
	 */
	private final boolean hasRoom() {
		// The list being empty always allows a read, so a frame larger than the limit can still
		// arrive; e.g. with 64 KiB allowed and 60 KiB buffered, a 20 KiB frame completes,
		// currentSize becomes 80 KiB and further reads stop until the batch is enqueued.
		return messageList.isEmpty() || (currentSize < maxBufferSize);
	}

	static final class MessageListItem {
		final short typeId;
		final ByteBuffer dataBuffer;

		MessageListItem(short typeId, ByteBuffer dataBuffer) {
			this.typeId = typeId;
			this.dataBuffer = dataBuffer;
		}
	}

	/**
	 * Parses one frame in two phases, header then payload; one call reads at most once into each
	 * buffer.
	 */
	final class MessageBuffer {

		final ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
		ByteBuffer dataBuffer;
		/**
		 * -1 means no header has been parsed for the current frame.
		 */
		private short typeId = -1;

		final void clear() {
			header.clear();
			typeId = -1;
			dataBuffer = null;
		}

		final int read(ReadableByteChannel in) throws IOException {
			int bytesRead = 0;

			if (header.hasRemaining()) {
				bytesRead += readIntoBuffer(in, header);

				// A partial header stays in the buffer, and nothing is read into a payload until
				// all six bytes are present.
				if (!header.hasRemaining()) // Got full header.
				{
					header.flip();

					typeId = header.getShort();
					// Unknown type ids are rejected before any payload memory is allocated.
					boolean hasType = session.getMessageFactory().hasType(typeId);
					if (!hasType) {
						throw new DebugRuntimeException("Invalid message type! - typeId=" + typeId);
					}

					// Validate the message length from the header.
					int dataLength = header.getInt();
					// Lengths below zero or above maxMessageSize throw before allocation; e.g.
					// 30,000,000 exceeds the 20,971,520 default.
					if (dataLength > maxMessageSize) {
						throw new DebugRuntimeException("Invalid message size! - maxMessageSize=" + maxMessageSize + ", dataLength=" + dataLength + ", header=" + header + ", header bytes=" + header.array() + ", typeId=" + typeId);
					} else if (dataLength < 0) {
						throw new DebugRuntimeException("Invalid message size! - dataLength=" + dataLength + ", header=" + header + ", header bytes=" + header.array() + ", typeId=" + typeId);
					}

					// Allocate the proper size buffer.
					dataBuffer = ByteBuffer.allocate(dataLength);
				}
			}

			if (dataBuffer != null) {
				if (dataBuffer.hasRemaining()) {
					bytesRead += readIntoBuffer(in, dataBuffer);
				}

				if (!dataBuffer.hasRemaining()) // Got full array.
				{
					// Flipping gives position 0 and limit dataLength, so remaining() equals the
					// payload size added to currentSize.
					dataBuffer.flip();
					addMessage(typeId, dataBuffer);

					// Resets to the header phase for the next frame.
					clear();
				}
			}

			return bytesRead;
		}
	}

	/**
	 * Called after the outstanding packet has been processed: it releases the next batch of items
	 * buffered meanwhile and restores the read interest that read() may have removed.
	 */
	void messagesHandled() {
		synchronized (readMonitor) {
			enqueued = false;
			enqueueMessages();
			getContext().addReadInterest();
		}
	}

	final void setMessageQueue(MessageQueue messageQueue) {
		this.messageQueue = messageQueue;
	}

	public void setMaxMessageSize(int maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}

	void setInboundMessageBufferSize(int sizeInBytes) {
		this.maxBufferSize = sizeInBytes;
	}

	public final Session getSession() {
		return session;
	}

	public boolean sendMessage(IMessage message) throws MessagingClosed, MessageException, MessageDiscardedException {
		// A message is discardable if the connection-wide flag is set or its type is marked
		// IDiscardableMessage.
		boolean discardable = discardMessages || (message instanceof IDiscardableMessage);
		sendMessage(message, discardable);
		// Always true; a discarded message is reported by MessageDiscardedException instead.
		return true;
	}

	/**
	 * The message is sent as discardable: false when the send buffer is too full to take it.
	 */
	public boolean sendMessageWithoutBlocking(IMessage message) throws MessagingClosed, MessageException {
		try {
			sendMessage(message, true);
			return true;
		} catch (MessageDiscardedException e) {
			return false;
		}
	}

	private void sendMessage(IMessage message, boolean discardable) throws MessagingClosed, MessageException, MessageDiscardedException {
		// Runs first so that the peer receives the ClassMessage before any frame of this type.
		notifyMessageType(message, discardable);

		try {
			DataBuffer messageData;

			// Client message subclass indicates that it can be sent directly in shared mem.
			if (message instanceof ISharedMemoryMessage) {
				// Secure messages won't be sent directly through shared memory.
				assert !isMessageSecure(message);

				// Have the message write itself into the shared memory.
				ISharedMemoryMessage sharedMemMsg = (ISharedMemoryMessage) message;
				sharedMemMsg.prepare();

				SharedMemoryBuffer sharedMemoryBuffer = sharedMemMsg.getSharedMemoryBuffer();
				sharedMemoryBuffer.reset();

				// Use the shared memory as the payload.
				messageData = sharedMemoryBuffer;
			} else {
				byte[] bytes;
				if (isMessageSecure(message)) {
					bytes = securityProvider.encrypt(message);
				} else {
					// No encryption, so just put the data directly into the stream.
					bytes = message.toBytes();
				}

				if (bytes == null) {
					bytes = EMPTY;
				}

				// The message was serialized locally into a byte array, which is the payload.
				messageData = new DataBuffer(ByteBuffer.wrap(bytes));
			}

			// The header length is the payload's remaining bytes, which matches what the peer's
			// MessageBuffer allocates.
			int dataLength = messageData.getBuffer().remaining();

			// Cast to short to fit the header's two-byte type field.
			short typeId = (short) message.getRemoteId();

			ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
			header.putShort(typeId);
			header.putInt(dataLength);

			header.flip();

			boolean priority = message instanceof IPriorityMessage;
			DataBuffer[] data = { new DataBuffer(header), messageData };

			DataBufferList dataList = new DataBufferList(data, priority, discardable);
			try {
				super.write(dataList);
			} catch (SendBufferQueue.DiscardedException e) {
				// A send-queue discard is reported with the payload length, the same exception
				// DirectMessageQueue throws.
				throw new MessageDiscardedException(dataLength);
			}

			if (log.isLoggable(Level.FINER)) {
				log.finer("sendMessage() message=" + message + ", typeId=" + typeId + ", dataLength="
						+ dataLength + ", priority=" + priority + ", dataList=" + dataList);
			}
		}

		catch (DisconnectedException e) {
			log.info("MessageConnection caught " + e);
			throw new MessagingClosed();
		} catch (MessageDiscardedException e) {
			// Rethrown as is so the generic handler below does not wrap it into a
			// MessageException.
			throw e;
		} catch (Exception e) {
			throw new MessageException("Exception writing message=" + message + ", e=" + e + ", " + this, e);
		}
	}

	public final void setSession(Session session) {
		this.session = session;
		// The security provider is cached here, so the session must be set before the first send
		// or build.
		this.securityProvider = session.getMessageProvider().getSecurityProvider();
	}

	@Override
	public void close() {
		super.close();

		// Frames buffered but not yet built are dropped on close.
		synchronized (readMonitor) {
			messageList.clear();
			currentSize = 0;
		}
	}

	public int read() throws IOException {
		synchronized (readMonitor) {
			int bytesRead = 0;

			// Without room, nothing is read and read interest is removed until messagesHandled
			// adds it back.
			if (hasRoom()) {
				ReadableByteChannel in = getContext().getChannel();
				if (in == null) {
					throw new IOException(getContext() + " read() Channel is NULL, closed");
				}

				bytesRead = readBuffer.read(in);
			} else {
				getContext().removeReadInterest();
			}

			if (bytesRead == -1) {
				throw new IOException(getContext() + " read() Remote socket closed");
			}

			return bytesRead;
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("MessageConnection[ sessionId=");
		if (session != null) {
			b.append(session.getSessionId());
		}
		b.append(", readBuffer=").append(readBuffer);
		b.append(", maxBufferSize = ").append(maxBufferSize);
		b.append(", currentSize = ").append(currentSize);
		b.append(", enqueued = ").append(isActive());
		b.append(", #items = ").append(messageList.size());
		b.append(", ");
		b.append(super.toString());
		b.append("]");
		return b.toString();
	}
}

package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupEntityV1;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.message.manifest.sync.ABackupSyncMessage;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.ByteArray;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Sync manager. Maintains state of current sync.
 * <p>
 * The timestamp sent on messages is used to look up the sync. When open, set and maintain timestamp.
 * </p>
 * <p>
 * Messages whose timestamp differs from the current sync timestamp are rejected.
 * </p>
 */
public abstract class SyncHandler
{
	private static final Logger log = LoggerFactory.getLogger(SyncHandler.class);
	
	private final String idPair;
	/** Validity flags supplied when the sync is opened. **/
	protected boolean txValid, bmfValid;
	/** Validity flags supplied when the sync is opened. **/
	@VisibleForTesting
	public boolean propsValid, pathsValid;

	/** State; sync timestamp, must be sent with every message. **/
	protected long timestamp;
	
	/** State; used to abort a sync. **/
	private boolean closed = true;

	private final IThrottlerInstance throttlerInstance;

	/** Used when we are reading the Manifest and may need to Throttle this work, abort if the sync is closed. **/
	protected final SyncControl control;

	public SyncHandler(BackupEntityV1 backupEntity)
	{
		// "BT-" for clients, "BS-" otherwise, so log lines show which side owns the sync.
		idPair = (backupEntity instanceof IBackupClient ? "BT-"
																				: "BS-") + backupEntity.getIdPair();
		throttlerInstance = backupEntity.getThrottlerInstance();
		// SyncControl reads this handler's closed flag, so a close stops any reading that calls
		// check().
		control = new SyncControl();

		log.trace("SyncHandler: Constructed. " + idPair, new Object[0]);
	}

	/** Returns the manifest manager. **/
	protected abstract ManifestManager mgr();

	/** Returns the owning backup entity. **/
	protected abstract BackupEntityV1 getBackupEntity();

	/**
	 * Opens the manifest; if it is not initialized, reports not ready and closes this sync.
	 */
	public AgentManifest openAndConfirmManifest()
	{
		AgentManifest manifest = mgr().openManifest();
		// A null result also closes this sync; callers must check for null before using the
		// manifest.
		if (manifest == null)
		{
			log.info(msg("Manifest NOT initialized during sync, sending NOT READY and closing sync."), new Object[0]);
			getBackupEntity().backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
			this.close();
		}
		return manifest;
	}

	/**
	 * Sync is closed when it is or is to be closed, typically because the manifest has closed.
	 * 
	 * @return true if the mode of this sync has changed.
	 */
	public synchronized boolean close()
	{
		boolean change = false;
		// Only the first close returns true; further calls return false.
		if (!closed)
		{
			closed = true;
			change = true;
			log.debug(msg("SyncHandler CLOSED"), new Object[0]);
		}
		return change;
	}

	/**
	 * Opens, valid and non-{@link #close()}.
	 * 
	 * @param syncTimestamp
	 * @param txValid
	 * @param bmfValid
	 * @param propsValid
	 * @param pathsValid
	 */
	public synchronized void open(long syncTimestamp, boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid)
	{
		// Reopening resets every validity flag and replaces the timestamp; messages from the
		// previous sync then fail confirmSync.
		this.closed = false;

		this.timestamp = syncTimestamp;
		this.txValid = txValid;
		this.bmfValid = bmfValid;
		this.propsValid = propsValid;
		this.pathsValid = pathsValid;
		
		// best start point for agent sync validation time
		getBackupEntity().setValidateTime();

		log.debug(msg("SyncHandler: OPENED."), new Object[0]);
	}

	/**
	 * Convenience pass through.
	 * 
	 * @param message
	 *            a {@link ABackupSyncMessage}
	 */
	protected boolean confirmMessage(ABackupSyncMessage message)
	{
		return confirmSync(message.getClass().getSimpleName(), message.getSyncTimestamp());
	}

	/**
	 * Checks that this sync is open and that the timestamp matches the current sync.
	 * 
	 * @return true if the message belongs to the current open sync
	 */
	public boolean confirmSync(String msg, long syncTimestamp)
	{
		// The closed check comes first, so a message for a closed sync is logged at info, not as a
		// mismatch.
		if (closed)
		{
			log.info(msg("SyncHandler CLOSED while receiving "+msg), new Object[0]);
			return false;
		}
		// Requires an exact match; a message carrying an earlier sync's timestamp is rejected.
		if (syncTimestamp != timestamp)
		{
			log.warn(msg("Sync timestamp DOES NOT MATCH current sync! syncTimestamp="+syncTimestamp+", "+msg), new Object[0]);
			return false;
		}
		return true;
	}

   /**
	 * Send a message only if this handler is open.
	 * 
	 * @param message
	 * @throws MessageException
	 */
	protected void sendMessage(IMessage message) throws MessageException
	{
		// While closed the message is dropped and only logged; the caller gets no exception.
		if (closed)
		{
			log.info(msg("SyncHandler is CLOSED sending message="+message), new Object[0]);
			return;
		}
		// The validate time is refreshed before each send, as open does.
		getBackupEntity().setValidateTime();
		getBackupEntity().sendMessage(message);
	}

	public void markAsValidated(AgentManifest manifest) throws IOException
	{
		log.info(msg("MARKING MANIFEST AS VALIDATED."), new Object[0]);
		// Marks with the timestamp of the current open sync.
		manifest.manifestValidated(timestamp);
	}

	/**
	 * Convenience in formation of the dumpName.
	 * 
	 * @return "." + timestamp + append
	 */
	public String dumpName(String append)
	{
	 // Example: timestamp 1234 and append ".log" give ".1234.log".
	 return "."+timestamp+append;
	}

	public String msg(String msg)
	{
		// Adds this handler's full state through toString to each log message.
		return "SYNC::"+idPair+": "+msg+"; "+this;
	}

	protected static boolean fine()
	{
		return log.isDebugEnabled();
	}
	protected static boolean finest()
	{
		return log.isTraceEnabled();
	}

	public void logAndClose(String msg, Throwable e)
	{
		getBackupEntity().logAndClose(msg, e);
	}
	
	/**
	 * Before close, check the conditions under which the manifest may have closed or otherwise been interrupted.
	 * 
	 * @param msg
	 * @param e
	 */
	protected void logAndCloseWithManifestCheck(String msg, Throwable e)
	{
		getBackupEntity().logAndCloseWithManifestCheck(msg, e);
	}

	public SyncControl getControl()
	{
		return control;
	}

	public class SyncControl
		implements Control
	{
		@Override
		public void check()
			throws ControlException
		{
			// Throws SyncStopped once closed; otherwise throttle may make the reader wait before
			// it goes on.
			if (closed) {
				log.info(msg("SyncHandler is CLOSED."), new Object[0]);
				throw new SyncStopped();
			}

			throttlerInstance.throttle();
		}
	}

	/**
	 * Exception thrown when a sync check indicates that the sync needs to stop.
	 * <p>
	 * Thrown from {@link SyncControl#check()} when the sync is closed.
	 */
	public static class SyncStopped
		extends ControlException
	{
		private static final long serialVersionUID = -535534304569792412L;

		public SyncStopped()
		{
			super();
		}
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(getClass().getSimpleName()+"@"+hashCode()+"[ ");
		sb.append("timestamp=").append(timestamp);
		sb.append(", txValid=").append(txValid);
		sb.append(", bmfValid=").append(bmfValid);
		sb.append(", propsValid=").append(propsValid);
		sb.append(", pathsValid=").append(pathsValid);
		// A null throttler is printed as "null" here instead of being asked for info.
		sb.append(", throttler=").append(throttlerInstance == null ? "null"
																																					: throttlerInstance.getInfo());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Prints Java's signed conversions of byte, int and long values in decimal and hex. It touches
	 * no sync state.
	 */
	public static void main(String[] args) {
		int i = 0xFF;
		System.out.println("i: " + i);
		byte b = (byte) i;
		System.out.println("b: " + b);
		String hex = ByteArray.asHex(new byte[] {
			b
		});
		System.out.println("hex: " + hex);

		ByteBuffer buf = ByteBuffer.allocate(8);
		for (int z = 0; z < 8; z++) {
			buf.put(((byte) 0xFE));
		}
		buf.flip();
		long l = buf.getLong();
		System.out.println("l: " + l);
		System.out.println("long hex: " + Long.toHexString(l));
		System.out.println("-1 long hex: " + Long.toHexString(-1L));

		buf.clear();
		buf.putLong(-2L);
		buf.flip();
		System.out.println(ByteArray.asHex(new byte[0]));
		l = buf.getLong();
		System.out.println("l: " + l);
		System.out.println("long hex: " + Long.toHexString(l));

		ByteBuffer b2 = ByteBuffer.allocate(9);
		b2.putLong(-2L);
		b2.put((byte) 0xFE);
		System.out.println("removed: " + ByteArray.asHex(b2.array()));

		ByteBuffer buf1 = ByteBuffer.allocate(4);
		for (int z = 0; z < 4; z++) {
			buf1.put(((byte) 0xFE));
		}
		buf1.flip();
		int test = buf1.getInt();
		System.out.println("test: " + test);
		System.out.println("int hex: " + Integer.toHexString(test));
		System.out.println("-1 int hex: " + Integer.toHexString(-1));
	}
}

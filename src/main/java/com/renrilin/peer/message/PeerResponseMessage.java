/*
 * Represents the response half of a peer exchange, carrying a set of error enums. Errors are kept
 * twice: msgErrors holds the "class|name" strings, and the transient errors set holds the enum
 * values. addError writes to both sets. fromObject takes another message's strings and rebuilds
 * the enum set from them. isSuccess and the other error queries read only the enum set, so they
 * reflect only errors added through addError or rebuilt by fromObject.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.peer.RemotePeer;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A PeerResponseMessage is the Response to a PeerRequestMessage.
 * <p/>
 * Errors are carried as "enumClassName|enumName" strings and rebuilt into enum values in fromObject(..).
 */
public abstract class PeerResponseMessage extends ResponseMessage implements IPeerMessage {
	private static final long serialVersionUID = 1687245234235646141L;
	private static final Logger log = Logger.getLogger(PeerResponseMessage.class.getName());
	private Set<String> msgErrors;
	/**
	 * This set is not serialized; fromObject rebuilds it from msgErrors.
	 */
	private transient Set<Enum> errors;

	public PeerResponseMessage() {
		msgErrors = new HashSet<String>();
		errors = new HashSet<Enum>();
	}

	public RemotePeer getRemotePeer() {
		return PeerMessageUtil.getRemotePeer(this);
	}

	public long getRemoteGuid() {
		return PeerMessageUtil.getRemoteGuid(getRemotePeer());
	}

	public void fromObject(Object o) {
		PeerResponseMessage msg = (PeerResponseMessage) o;
		// The other message's string set is shared, not copied, so a later addError on either
		// message changes the strings of both.
		msgErrors = msg.msgErrors;
		// Clearing first keeps enums from an earlier state from surviving the rebuild.
		errors.clear();
		for (String str : msgErrors) {
			Enum e = str2enum(str);
			errors.add(e);
		}
	}

	public boolean isSuccess() {
		return !LangUtils.hasElements(errors);
	}

	public Set<Enum> errorSet() {
		return errors;
	}

	public void addError(Enum error) {
		final String str = enum2Str(error);
		msgErrors.add(str);
		errors.add(error);
	}

	/**
	 * HashSet has no defined order, so with several errors the one returned is not fixed; it is
	 * null when there are none.
	 */
	public Enum firstError() {
		Enum result = null;
		Iterator<Enum> iterator = errors.iterator();
		if (iterator.hasNext()) {
			result = iterator.next();
		}
		return result;
	}

	public boolean contains(Enum error) {
		return errors.contains(error);
	}

	private String enum2Str(Enum error) {
		// For example, constant BAR of enum a.b.Foo becomes "a.b.Foo|BAR".
		return error.getClass().getName() + "|" + error.name();
	}

	private Enum str2enum(String str) {
		try {
			// The regex [|] matches the bar literally. Any failure maps to PeerError.UNKNOWN_ERROR
			// after a warning: an unloadable class, a missing bar, or a name valueOf rejects.
			final String[] split = str.split("[|]");
			final Class<?> cls = Class.forName(split[0]);
			final Method method = cls.getMethod("valueOf", String.class);
			return (Enum) method.invoke(null, split[1]);
		}
		catch (Throwable e) {
			log.log(Level.WARNING, PeerError.UNKNOWN_ERROR.name() + " is " + str);
		}
		return PeerError.UNKNOWN_ERROR;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[");
		buffer.append("remoteId=").append(getRemoteId());
		// remoteGuid is printed only when both a session and a remote peer exist.
		if (getSession() != null) {
			buffer.append(", session=").append(getSession().getSessionId());
			if (getRemotePeer() != null) {
				buffer.append(", remoteGuid=").append(getRemoteGuid());
			}
		}
		if (!isSuccess()) {
			buffer.append(", errors=").append(errors);
		}
		buffer.append("] ");
		return buffer.toString();
	}
}

/*
 * Runs a Diffie-Hellman key agreement per session on a background work queue and turns the shared
 * secret into a Blowfish CBC cipher pair stored on the session. Session attributes carry the state
 * between steps: the client's KeyAgreement is stored when it starts and removed when the server's
 * key arrives, and a flag stops the exchange. isLocal picks the role, true on the server side.
 * Calls come in order: secureSessionCreated registers the receivers, secureSessionStarted starts
 * the client, and then the two receiveMessage methods finish each end. Any failure closes the
 * session.
 */
package com.renrilin.messaging.security;

import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.queue.BackgroundWorkQueue;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secures a session with an anonymous Diffie-Hellman exchange and a Blowfish CBC session cipher made from the shared
 * secret. The client starts: it sends its public key, the server answers with its own and installs the cipher, the
 * client installs the cipher and sends DHFinishedMessage. Each end is ready once it has the cipher and knows the other
 * end has it too. Used alone, or beside SecurityProvider, which disables it on a session that takes the RSA
 * handshake.
 */
public class DHBlowfishProvider implements ISecurityProvider {

	private static final Logger log = Logger.getLogger(DHBlowfishProvider.class.getName());

	/**
	 * Session attribute keys. The first holds the client's KeyAgreement between sending its public
	 * key and receiving the server's.
	 */
	private static final String SESSION_KEY_AGREEMENT = "DHBlowfishProvider.keyAgreement";
	private static final String SESSION_DISABLED = "DHBlowfishProvider.disabled";

	/**
	 * Modulus size in bits for the client's key pair only; the server takes its parameters from
	 * the client's key instead.
	 */
	private static final int DH_KEY_SIZE = 2048;

	private final BackgroundWorkQueue workQueue;

	/**
	 * Key generation and agreement are enqueued on this queue's numWorkers threads rather than
	 * done in the calling thread.
	 */
	public DHBlowfishProvider(int numWorkers) {
		workQueue = new BackgroundWorkQueue("DHSecurity", numWorkers);
	}

	public void stop() {
		// Closes the queue shared by all of this provider's exchanges.
		workQueue.close();
	}

	/**
	 * The exchange is refused on this session from now on.
	 */
	public void disable(Session session) {
		// Only the two receiveMessage methods read the flag; secureSessionStarted and work already
		// queued do not check it.
		session.put(SESSION_DISABLED, Boolean.TRUE);
	}

	private boolean isDisabled(Session session) {
		return Boolean.TRUE.equals(session.get(SESSION_DISABLED));
	}

	@Override
	public void secureSessionCreated(Session session) {
		// One proxy serves both message types and dispatches each to the receiveMessage overload
		// for its class.
		MessageReceiverProxy proxy = new MessageReceiverProxy(this);
		session.setMessageReceiver(proxy, DHPublicKeyMessage.class);
		session.setMessageReceiver(proxy, DHFinishedMessage.class);
	}

	/** client */
	@Override
	public void secureSessionStarted(final Session session) {
		// The server waits for the client's key, so only the non-local (client) end starts the
		// exchange.
		if (session.isLocal()) {
			return;
		}
		// Generating a 2048-bit DH key pair is slow, so it runs as queued session work.
		workQueue.enqueue(new ASessionWork("DHStart", session) {
			@Override
			public void performWork() {
				try {
					KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
					generator.initialize(DH_KEY_SIZE);
					KeyPair keyPair = generator.generateKeyPair();
					KeyAgreement agreement = KeyAgreement.getInstance("DH");
					agreement.init(keyPair.getPrivate());
					// Stored before sending, so the agreement is already on the session when the
					// server's reply arrives.
					session.put(SESSION_KEY_AGREEMENT, agreement);
					session.sendMessage(new DHPublicKeyMessage(keyPair.getPublic().getEncoded()));
				} catch (Exception e) {
					handleException(session, e, "start");
				}
			}
		});
	}

	public void receiveMessage(final DHPublicKeyMessage message) {
		final Session session = message.getSession();
		// The key is dropped and the session kept open; only the finished message treats a
		// disabled session as an error.
		if (isDisabled(session)) {
			log.warning("DH:: Exchange disabled, ignoring public key. " + session);
			return;
		}
		workQueue.enqueue(new ASessionWork("DHPublicKeyMessage", session) {
			@Override
			public void performWork() {
				try {
					// Decodes the peer's X.509 bytes into a DH public key; malformed bytes throw
					// and close the session through handleException.
					PublicKey remoteKey = KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(message.getPublicKey()));
					KeyAgreement agreement;
					if (session.isLocal()) {
						// server: answer with a key pair made from the client's parameters
						KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
						// Uses the client's group parameters, so both keys share the prime and
						// generator that the agreement needs.
						generator.initialize(((DHPublicKey) remoteKey).getParams());
						KeyPair keyPair = generator.generateKeyPair();
						agreement = KeyAgreement.getInstance("DH");
						agreement.init(keyPair.getPrivate());
						// For two-party DH, one phase with lastPhase true is enough before
						// generateSecret gives the shared secret.
						agreement.doPhase(remoteKey, true);
						// The server installs its cipher before sending its key, but it reports
						// ready only when DHFinishedMessage confirms that the client has its
						// cipher too.
						session.setSessionCipherPair(newCipherPair(agreement.generateSecret()));
						session.sendMessage(new DHPublicKeyMessage(keyPair.getPublic().getEncoded()));
					} else {
						// remove makes the stored agreement single use: a second server key finds
						// null and the session is closed.
						agreement = (KeyAgreement) session.remove(SESSION_KEY_AGREEMENT);
						if (agreement == null) {
							throw new Exception("Unexpected public key");
						}
						agreement.doPhase(remoteKey, true);
						session.setSessionCipherPair(newCipherPair(agreement.generateSecret()));
						// The client reports ready at once, because the server installed its
						// cipher before it answered.
						session.sendMessage(new DHFinishedMessage());
						log.info("DH:: Session secured. " + session);
						session.getSessionListener().sessionReady(session);
					}
				} catch (Exception e) {
					handleException(session, e, "exchange");
				}
			}
		});
	}

	/** server */
	public void receiveMessage(DHFinishedMessage message) {
		Session session = message.getSession();
		// The session is closed when the provider is disabled, when this is the client end, or
		// when the server never installed a cipher, for example because a finished message arrived
		// before any key.
		if (isDisabled(session) || !session.isLocal() || session.getSessionCipherPair() == null) {
			handleException(session, new Exception("Unexpected finished message"), "finished");
			return;
		}
		log.info("DH:: Session secured. " + session);
		session.getSessionListener().sessionReady(session);
	}

	/**
	 * Blowfish with a 128-bit key and the IV both taken from the SHA-256 of the shared secret.
	 */
	private static ICipherPair newCipherPair(byte[] secret) throws Exception {
		// Example: the 32-byte SHA-256 digest gives key bytes 0 to 15 (128 bits) and IV bytes 16
		// to 23, the 8 bytes that Blowfish's 64-bit block needs. Bytes 24 to 31 are not used.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret);
		SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "Blowfish");
		IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(hash, 16, 24));
		// There are two Cipher instances because each one is initialized in a single mode and
		// keeps its own CBC state.
		Cipher encryptCipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
		encryptCipher.init(Cipher.ENCRYPT_MODE, key, iv);
		Cipher decryptCipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
		decryptCipher.init(Cipher.DECRYPT_MODE, key, iv);
		// 16 * 8 gives the key length in bits, 128.
		return new CipherPair(encryptCipher, decryptCipher, 16 * 8);
	}

	@Override
	public byte[] encrypt(IMessage message) throws Exception {
		Session session = message.getSession();
		ICipherPair cipher = session.getSessionCipherPair();
		// Encrypting before the exchange has installed a cipher throws; nothing is sent in plain
		// form.
		if (cipher == null)
			throw new Exception("DH:: Unable to encrypt! Session is not secure - session=" + session + ", message=" + message);
		byte[] data = message.toBytes();
		// The whole serialized message is encrypted as one buffer.
		return cipher.encrypt(data, 0, data.length);
	}

	@Override
	public byte[] decrypt(Session session, byte[] encryptedData) throws Exception {
		ICipherPair cipher = session.getSessionCipherPair();
		if (cipher == null)
			throw new Exception("DH:: Unable to decrypt! Session is not secure - session=" + session);
		return cipher.decrypt(encryptedData, 0, encryptedData.length);
	}

	private static void handleException(Session session, Exception e, String msg) {
		// Wraps the cause in a DebugException for the log, then closes the session; nothing is
		// retried.
		Exception d = new DebugException("DH:: Exception: " + msg + ", closing session=" + session + ", " + e, e);
		log.log(Level.WARNING, d.getMessage(), d);
		session.close();
	}
}

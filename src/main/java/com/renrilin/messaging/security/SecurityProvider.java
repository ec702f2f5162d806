/*
 * Runs a key-exchange handshake that gives each secure Session a symmetric cipher pair, and then
 * encrypts and decrypts whole messages with that pair. The local (server) side sends a random and
 * an algorithm id. The client either uses a cached RSA public key or requests one, sends its own
 * random and a premaster secret under RSA, and both sides derive keys with HMAC-SHA384. Each side
 * then proves it derived the same keys by sending an encrypted hash that the other recomputes.
 * Per-session progress lives in a HandshakeState stored on the session, a worker queue runs the
 * server's RSA work, and any failure closes the session.
 */
package com.renrilin.messaging.security;

import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.crypto.SymmetricAlgorithm;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.Arrays1_6;
import com.renrilin.utils.ByteArray;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Methods marked client run where session.isLocal() is false, and those marked server run where it
 * is true; the asserts check this only when assertions are enabled.
 */
public class SecurityProvider implements ISecurityProvider {

	private static final Logger log = Logger.getLogger(SecurityProvider.class.getName());

	/**
	 * RANDOM_LEN sizes both the server and client randoms, and PRESECRET_LEN sizes the premaster
	 * secret. With these, PublicKeyPackage.toBytes yields 1 + 4 + 32 + 4 + 48 = 89 bytes, well
	 * under the 245-byte limit of PKCS#1 v1.5 padding with a 2048-bit RSA key.
	 */
	static final int RANDOM_LEN = 32;
	static final int PRESECRET_LEN = 48;

	/**
	 * Session attribute keys read by the client: a Boolean that must be true before a public key
	 * request may be sent, and a cached PublicKey that skips the request step. SESSION_PUBLIC_KEY
	 * is also written once a key is received.
	 */
	public static final String SESSION_PUBLIC_KEY_REQUEST_ALLOWED = "SESSION_PUBLIC_KEY_REQUEST_ALLOWED";
	public static final String SESSION_PUBLIC_KEY = "SESSION_PUBLIC_KEY";

	/**
	 * Session attribute key under which the HandshakeState lives until notifySessionSecured
	 * removes it.
	 */
	private static final String SESSION_HANDSHAKE_STATE = "SESSION_HANDSHAKE_STATE";

	/**
	 * RSA is used for key transport and HmacSHA384 for the prf, whose 48-byte output sets the size
	 * of the master secret and of each handshake hash.
	 */
	public interface Algoritms {

		String PUBLIC_KEY_ALGORITHM = "RSA";
		int KEY_SIZE = 2048;
		String PUBLIC_KEY_CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
		String HMAC_ALGORITM = "HmacSHA384";
	}

	/**
	 * One flag per constant in HandshakeState.step, indexed by ordinal, so each step may run once
	 * per handshake state; adding a constant also grows that array.
	 */
	private static enum HandshakeStep {

		clientProviderReady, serverPublicKeyRequested, clientPublicKeyResponse, serverProviderInitialized, clientProviderFinished,
	}

	/**
	 * Runs the server's public key response and exchange finalization off the message thread; it
	 * is built with numWorkers.
	 */
	private final BackgroundWorkQueue workQueue;
	private final byte protocolVersion = 1;
	private final SymmetricAlgorithm symmetricAlgorithm;
	private final SecureRandom secureRandom;
	private KeyPair keyPair;
	/**
	 * Shared RSA decrypt cipher built from keyPair's private key; decryptWithPrivateKey locks on
	 * it because several workers may finalize sessions at once.
	 */
	private Cipher privateKeyCipher;
	/**
	 * Optional second provider: when set, it is told of each new session, and it is disabled per
	 * session once this provider's ready message reaches the client.
	 */
	private DHBlowfishProvider dhBlowfishProvider;

	/**
	 * Rejects a null key pair up front; setKeyPair then builds the private-key cipher, so a key
	 * that cannot be used stops construction with a RuntimeException.
	 */
	public SecurityProvider(KeyPair keyPair, SymmetricAlgorithm symmetricAlgorithm, int numWorkers) {
		if (keyPair == null)
			throw new RuntimeException("SecurityProvider(): Missing KeyPair!");
		this.symmetricAlgorithm = symmetricAlgorithm;
		this.secureRandom = new SecureRandom();
		setKeyPair(keyPair);
		workQueue = new BackgroundWorkQueue("Security", numWorkers);
		workQueue.setLevel(Level.FINER);
		log.info("SP:: SecurityProvider initialized. protocolVersion=" + protocolVersion + ", symmetricAlgorithm=" + symmetricAlgorithm + ", numWorkers=" + numWorkers);
	}

	public void stop() {
		workQueue.close();
		if (dhBlowfishProvider != null)
			dhBlowfishProvider.stop();
	}

	/**
	 * Builds the cipher before assigning either field, so a key that fails to init leaves the
	 * previous pair and cipher in place. Any failure, including a null pair, is rethrown as a
	 * RuntimeException.
	 */
	public void setKeyPair(KeyPair keyPair) {
		try {
			Cipher c = initPrivateKeyCipher(keyPair.getPrivate());
			this.keyPair = keyPair;
			this.privateKeyCipher = c;
			log.info("SP:: key pair - publicKeyChecksum="+RSAKeyUtility.getChecksum(keyPair.getPublic()));
		} catch (Exception e) {
			throw new RuntimeException("SecurityProvider: Exception setting key pair! - e=" + e, e);
		}
	}

	public void setDhBlowfishProvider(DHBlowfishProvider dhBlowfishProvider) {
		this.dhBlowfishProvider = dhBlowfishProvider;
	}

	/**
	 * Serializes the message and encrypts all of its bytes with the session's cipher pair. Every
	 * failure, including the missing-pair case, is rethrown with the session and message added to
	 * the text, so that case ends up wrapped twice.
	 */
	@Override
	public byte[] encrypt(IMessage message) throws Exception {
		Session session = message.getSession();
		try {
			ICipherPair cipher = session.getSessionCipherPair();
			if (cipher == null)
				throw new Exception("SP:: Unable to encrypt! Session is not secure - session=" + session + ", message=" + message);
			byte[] data = message.toBytes();
			return cipher.encrypt(data, 0, data.length);
		} catch (Exception e) {
			throw new Exception("SP:: Exception encrypting message for session=" + session + ", message=" + message + ", " + e, e);
		}
	}

	/**
	 * Counterpart of encrypt for a whole received buffer. The handshake also uses it to check the
	 * peer's encrypted hash, which works as soon as initSymmetricCipherPair has installed the
	 * pair, before the session is reported ready.
	 */
	@Override
	public byte[] decrypt(Session session, byte[] encryptedData) throws Exception {
		try {
			ICipherPair cipher = session.getSessionCipherPair();
			if (cipher == null)
				throw new Exception("SP:: Unable to decrypt! Session is not secure - session=" + session);
			return cipher.decrypt(encryptedData, 0, encryptedData.length);
		} catch (Exception e) {
			throw new Exception("SP:: Exception decrypting message for session=" + session + ", " + e, e);
		}
	}

	private static Cipher initPrivateKeyCipher(PrivateKey privateKey) throws Exception {
		Cipher decryptCipher = Cipher.getInstance(Algoritms.PUBLIC_KEY_CIPHER_ALGORITHM);
		decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
		return decryptCipher;
	}

	private static Cipher initPublicKeyCipher(PublicKey publicKey) throws Exception {
		Cipher encryptCipher = Cipher.getInstance(Algoritms.PUBLIC_KEY_CIPHER_ALGORITHM);
		encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return encryptCipher;
	}

	/**
	 * Cipher objects keep state between calls, so concurrent finalizeExchange runs on worker
	 * threads share this one only under its lock.
	 */
	private byte[] decryptWithPrivateKey(byte[] encrypted) throws Exception {
		synchronized (privateKeyCipher) {
			return privateKeyCipher.doFinal(encrypted);
		}
	}

	/**
	 * An absent attribute and a false one both count as not allowed.
	 */
	private boolean isPublicKeyRequestAllowed(Session session) throws Exception {
		Boolean b = (Boolean) session.get(SESSION_PUBLIC_KEY_REQUEST_ALLOWED);
		return b != null && b;
	}

	private PublicKey getPublicKey(Session session) throws Exception {
		return (PublicKey) session.get(SESSION_PUBLIC_KEY);
	}

	/**
	 * Creates the state lazily, so its timestamp marks the first handshake access for this
	 * session. After clearHandshakeState, the next call starts a fresh state with every step flag
	 * false.
	 */
	private HandshakeState getHandshakeState(Session session) {
		HandshakeState state = (HandshakeState) session.get(SESSION_HANDSHAKE_STATE);
		if (state == null) {
			state = new HandshakeState();
			session.put(SESSION_HANDSHAKE_STATE, state);
		}
		return state;
	}

	private void clearHandshakeState(Session session) {
		session.remove(SESSION_HANDSHAKE_STATE);
	}

	/*
	 * Handshake steps
	 */

	@Override
	public void secureSessionCreated(Session session) {
		// Registers one proxy for all five handshake message classes on both sides, though each
		// side only receives the classes its peer sends. The optional provider then registers its
		// own receivers.
		MessageReceiverProxy proxy = new MessageReceiverProxy(this);
		session.setMessageReceiver(proxy, SecurityProviderReadyMessage.class);
		session.setMessageReceiver(proxy, PublicKeyRequestMessage.class);
		session.setMessageReceiver(proxy, PublicKeyResponseMessage.class);
		session.setMessageReceiver(proxy, SecurityProviderInitializedMessage.class);
		session.setMessageReceiver(proxy, SecurityProviderFinishedMessage.class);
		if (dhBlowfishProvider != null)
			dhBlowfishProvider.secureSessionCreated(session);
	}

	@Override
	public void secureSessionStarted(Session session) {
		// Only the local (server) side opens the handshake, and the client waits for the ready
		// message. The server random is stored before sending because finalizeExchange needs it
		// later and fails with "Missing server random" without it.
		if (session.isLocal()) {
			try {
				byte[] serverRandom = getRandomBytes(RANDOM_LEN);
				getHandshakeState(session).serverRandom = serverRandom;
				log.info("SP:: Sending ready message. " + session);
				session.sendMessage(new SecurityProviderReadyMessage(protocolVersion, symmetricAlgorithm.id(), serverRandom));
			} catch (Exception e) {
				handleException(session, e, "ready");
			}
		}
	}

	/** client */
	public void receiveMessage(SecurityProviderReadyMessage message) {
		Session session = message.getSession();
		assert ! session.isLocal();
		try {
			// The optional provider is turned off for this session as soon as the ready message
			// arrives, before any check below can fail.
			if (dhBlowfishProvider != null)
				dhBlowfishProvider.disable(session);

			validateStep(session, HandshakeStep.clientProviderReady);

			// validate protocol version
			byte remoteProtocolVersion = message.getProtocolVersion();
			// Only an exact match with version 1 passes; any other byte closes the session through
			// handleException.
			if (remoteProtocolVersion != protocolVersion)
				throw new Exception("Protocol mismatch! protocolVersion=" + protocolVersion + ", remoteProtocolVersion=" + remoteProtocolVersion);

			// parse symmetric algorithm id
			byte symmetricAlgorithmId = message.getSymmetricAlgorithmId();
			// The client adopts the algorithm chosen by the server and sends its id back inside
			// PublicKeyPackage.
			SymmetricAlgorithm algorithm = SymmetricAlgorithm.fromId(symmetricAlgorithmId);
			log.info("SP:: Ready message received. " + algorithm + ", " + session);
			byte[] serverRandom = message.getServerRandom();

			// request public key and initialize exchange
			PublicKey publicKey = getPublicKey(session);
			// A key already cached on the session skips the request round trip. Otherwise the
			// random and algorithm are parked in the handshake state until
			// PublicKeyResponseMessage arrives.
			if (publicKey != null)
				initializeExchange(session, serverRandom, publicKey, algorithm);
			else {
				boolean requestAllowed = isPublicKeyRequestAllowed(session);
				if (!requestAllowed)
					throw new Exception("Missing public key");
				// request public key
				HandshakeState handshakeState = getHandshakeState(session);
				handshakeState.serverRandom = serverRandom;
				handshakeState.algorithm = algorithm;
				log.info("SP:: Requesting Public key " + session);
				session.sendMessage(new PublicKeyRequestMessage((short) protocolVersion));
			}
		} catch (Exception e) {
			handleException(session, e, "initializingExchange");
		}
	}

	/** server */
	public void receiveMessage(PublicKeyRequestMessage message) {
		final Session session = message.getSession();
		assert session.isLocal();
		try {
			validateStep(session, HandshakeStep.serverPublicKeyRequested);
		} catch (Exception e) {
			handleException(session, e, "PbK request");
			return;
		}
		// will write the public key here on the server
		workQueue.enqueue(new ASessionWork("PublicKeyRequestMessage", session) {
			@Override
			public void performWork() {
				try {
					log.info("SP:: Public key requested by " + session);
					PublicKey publicKey = keyPair.getPublic();
					session.sendMessage(new PublicKeyResponseMessage(publicKey.getEncoded()));
				} catch (Exception e) {
					handleException(session, e, "PbK request");
				}
			}
		});
	}

	/** client */
	public void receiveMessage(PublicKeyResponseMessage message) {
		Session session = message.getSession();
		assert ! session.isLocal();
		try {
			validateStep(session, HandshakeStep.clientPublicKeyResponse);
			log.info("SP:: Public key received for " + session);
			// will return public key back here at client
			byte[] publicKeyBytes = message.getPublicKey();

			// The key arrives X.509-encoded, as getEncoded produced it on the server, and is
			// decoded as RSA. A malformed key raises a GeneralSecurityException, which
			// handleException logs as an invalid PbK.
			KeyFactory keyFactory = KeyFactory.getInstance(Algoritms.PUBLIC_KEY_ALGORITHM);
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
			PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

			HandshakeState handshakeState = getHandshakeState(session);

			// Both values were stored when the ready message was handled, so a response that
			// arrives without a prior ready fails these checks.
			byte[] serverRandom = handshakeState.serverRandom;
			if (serverRandom == null)
				throw new Exception("Missing server random");

			SymmetricAlgorithm algorithm = handshakeState.algorithm;
			if (algorithm == null)
				throw new Exception("Missing symmetric algorithm");

			// cache the public key on the session
			session.put(SESSION_PUBLIC_KEY, publicKey);

			initializeExchange(session, serverRandom, publicKey, algorithm);
		} catch (Exception e) {
			handleException(session, e, "initializingExchange w/ PbK");
		}
	}

	/** client */
	private void initializeExchange(Session session, byte[] serverRandom, PublicKey publicKey, SymmetricAlgorithm algorithm) throws Exception {

		// The client contributes 32 random bytes and a 48-byte premaster secret, and both travel
		// inside the RSA-encrypted package.
		byte[] clientRandom = getRandomBytes(RANDOM_LEN);
		byte[] premasterSecret = getRandomBytes(PRESECRET_LEN, clientRandom);

		// init pk cipher
		PublicKeyPackage pkPayload = new PublicKeyPackage(algorithm, clientRandom, premasterSecret);
		// A fresh public-key cipher is built per exchange from the session's key, so it needs no
		// lock, unlike the shared private-key cipher.
		Cipher publicKeyCipher = initPublicKeyCipher(publicKey);

		// encrypt payload
		byte[] encryptedPkPayload = publicKeyCipher.doFinal(pkPayload.toBytes());

		// init symm cipher
		HandshakeHash hash = initSymmetricCipherPair(session, algorithm, premasterSecret, serverRandom, clientRandom, true);

		// Kept for the Finished message: this is the server hash the client expects, the prf of
		// the server write MAC secret.
		getHandshakeState(session).handshakeHash = hash.remoteHandshakeHash;

		// send message to complete server side symmetric initialization
		session.sendMessage(new SecurityProviderInitializedMessage(encryptedPkPayload, hash.encryptedLocalHandshakeHash));
	}

	/**
	 * Both sides call this with the same premaster secret and randoms and differ only in the
	 * client flag. The flag swaps the write keys so that one side's encrypt cipher matches the
	 * other's decrypt cipher. Returns the own hash, that hash encrypted under the new pair, and
	 * the hash expected from the peer.
	 */
	private static HandshakeHash initSymmetricCipherPair(Session session, SymmetricAlgorithm algorithm, byte[] premasterSecret, byte[] serverRandom,
			byte[] clientRandom, boolean client) throws Exception {

		// master secret = HMAC-SHA384(premaster, "master secret" || serverRandom || clientRandom),
		// 48 bytes. Both sides must keep this server-then-client order or the keys differ.
		byte[] masterSecret = prf(premasterSecret, getLabelBytes("master secret"), serverRandom, clientRandom);

		KeyMaterials km = getKeyMaterials(masterSecret, serverRandom, clientRandom);

		// Two separate Cipher objects are needed, since one instance cannot be in encrypt and
		// decrypt mode at once.
		Cipher encryptCipher = Cipher.getInstance(algorithm.transformation());
		Cipher decryptCipher = Cipher.getInstance(algorithm.transformation());

		byte[] localMacSecret;
		byte[] remoteMacSecret;
		byte[] encKey, encIv, decKey, decIv;
		// With client true, the client write key encrypts and the server write key decrypts; the
		// server mirrors this, so each direction uses the same key at both ends.
		if (client) {
			localMacSecret = km.getClientWriteMacSecret();
			remoteMacSecret = km.getServerWriteMacSecret();
			encKey = km.getClientWriteKey();
			encIv = getIv(km.getClientWriteIV(), algorithm);
			decKey = km.getServerWriteKey();
			decIv = getIv(km.getServerWriteIV(), algorithm);
		} else {
			localMacSecret = km.getServerWriteMacSecret();
			remoteMacSecret = km.getClientWriteMacSecret();
			encKey = km.getServerWriteKey();
			encIv = getIv(km.getServerWriteIV(), algorithm);
			decKey = km.getClientWriteKey();
			decIv = getIv(km.getClientWriteIV(), algorithm);
		}

		encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, algorithm.algorithmName()), new IvParameterSpec(encIv));
		decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, algorithm.algorithmName()), new IvParameterSpec(decIv));

		CipherPair symmetricCipherPair = new CipherPair(encryptCipher, decryptCipher, 16 * 8);

		// install the cipher pair on the session before encrypting the handshake hash
		session.setSessionCipherPair(symmetricCipherPair);

		// Own hash is the prf of the own write MAC secret over the two randoms. The peer computes
		// the same value as its remote hash, so a match shows both sides derived identical key
		// material.
		byte[] localHandshakeHash = prf(localMacSecret, serverRandom, clientRandom);

		// Encrypted with the pair just installed, so the peer can only recover it with the
		// matching decrypt key.
		byte[] encryptedHandshakeHash = symmetricCipherPair.encrypt(localHandshakeHash);

		byte[] remoteHandshakeHash = prf(remoteMacSecret, serverRandom, clientRandom);

		return new HandshakeHash(localHandshakeHash, encryptedHandshakeHash, remoteHandshakeHash);
	}

	/**
	 * Key material supplies 16 IV bytes per direction. They are returned as is when ivParamLen is
	 * also 16, and are otherwise resized to ivParamLen with Arrays1_6.copyOf.
	 */
	private static byte[] getIv(byte[] ivBytes, SymmetricAlgorithm alg) {
		int ivParamLen = alg.ivParamLen();
		int bytesLen = ivBytes.length;
		if (bytesLen == ivParamLen) {
			// no trimming or padding necessary
			return ivBytes;
		}

		return Arrays1_6.copyOf(ivBytes, ivParamLen);
	}

	/** server */
	private void finalizeExchange(Session session, byte[] publicKeyEncryptedPackage, byte[] clientEncHandshakeHash) {

		// Runs on a worker thread. It builds the server's ciphers with this provider's
		// symmetricAlgorithm field and does not use the algorithm carried in the package.
		try {
			byte[] serverRandom = getHandshakeState(session).serverRandom;
			if (serverRandom == null)
				throw new Exception("Missing server random");

			// decrypt public key payload
			byte[] plain = decryptWithPrivateKey(publicKeyEncryptedPackage);
			PublicKeyPackage publicKeyPackage = new PublicKeyPackage(plain);

			HandshakeHash hash = initSymmetricCipherPair(session, symmetricAlgorithm, publicKeyPackage.premasterSecret, serverRandom,
					publicKeyPackage.clientRandom, false);

			// decrypt client handshake hash and verify it matches server
			// calculated hash
			byte[] remoteHandshakeHash = decrypt(session, clientEncHandshakeHash);
			// Compares the client's own hash, recovered with the client write key, against the
			// value the server computed from the client write MAC secret.
			boolean hashedMatch = ByteArray.equals(remoteHandshakeHash, hash.remoteHandshakeHash);

			// any mismatch here is proof there's a problem in the encryption
			// and so we can't trust this connection
			if (!hashedMatch)
				throw new Exception("Hmac hashes DO NOT match!");

			// The server sends its own encrypted hash only after the check passes. It then reports
			// the session secured without waiting for the client's check.
			session.sendMessage(new SecurityProviderFinishedMessage(hash.encryptedLocalHandshakeHash));

			notifySessionSecured(session);
		} catch (Exception e) {
			handleException(session, e, "finalizeExchange");
		}
	}

	/** server */
	public void receiveMessage(final SecurityProviderInitializedMessage message) {
		// The step flag is set here on the message thread, so a duplicate message is rejected at
		// once; the RSA work is queued afterwards.
		final Session session = message.getSession();
		assert session.isLocal();
		try {
			validateStep(session, HandshakeStep.serverProviderInitialized);
		} catch (Exception e) {
			handleException(session, e, "receiving initialized");
			return;
		}
		// finalize the exchange on a worker thread
		workQueue.enqueue(new ASessionWork("SecurityProviderInitializedMessage", session) {
			@Override
			public void performWork() {
				finalizeExchange(session, message.getPublicKeyEncryptedPackage(), message.getSymetricEncryptedHandshakeHash());
			}
		});
	}

	/** client */
	public void receiveMessage(SecurityProviderFinishedMessage message) {
		Session session = message.getSession();
		assert ! session.isLocal();
		try {
			// decrypt server hash and compare (decryption itself will tell us
			// if server knows the key we generated)
			validateStep(session, HandshakeStep.clientProviderFinished);
			// Set by initializeExchange, so its absence means Finished arrived before this client
			// sent its exchange.
			byte[] handshakeHash = getHandshakeState(session).handshakeHash;
			if (handshakeHash == null)
				throw new Exception("Missing handshakeHash");
			byte[] encryptedHandshakeHash = message.getSymetricEncryptedHandshakeHash();
			// Decrypts with the server write key installed by initializeExchange. A server that
			// derived other keys produces bytes that do not match, or an exception, and both paths
			// close the session.
			byte[] serverHandshakeHash = decrypt(session, encryptedHandshakeHash);
			boolean hashedMatch = ByteArray.equals(handshakeHash, serverHandshakeHash);
			// any mismatch here is proof there's a problem in the encryption
			// and so we can't trust this connection
			if (!hashedMatch)
				throw new Exception("Hmac hashes DO NOT match!");
			notifySessionSecured(session);
		} catch (Exception e) {
			handleException(session, e, "completingExchange");
		}
	}

	/**
	 * Every path ends by closing the session. The exception type only selects the log text, and
	 * only unexpected types are logged with a stack trace.
	 */
	private static void handleException(Session session, Exception e, String msg) {
		if (e instanceof MessageException)
			log.warning("SP:: MessageException: " + msg + ", closing session=" + session + ", " + e);
		else if (e instanceof GeneralSecurityException)
			log.warning("SP:: GeneralSecurityException: " + msg + ", remote client likely has an invalid PbK. Closing session. " + session + ", " + e);
		else {
			Exception d = new DebugException("SP:: Exception: " + msg + ", closing session=" + session + ", " + e, e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
		session.close();
	}

	/**
	 * Acts only once a cipher pair is installed. The duration runs from the state's creation. The
	 * state is then removed from the session before the listener gets sessionReady.
	 */
	private void notifySessionSecured(Session session) {
		if (session.getSessionCipherPair() != null) {
			HandshakeState handshakeState = getHandshakeState(session);
			long duration = System.currentTimeMillis() - handshakeState.timestamp;
			clearHandshakeState(session);
			log.info("SP:: Session secured in " + duration + "ms. " + session);
			session.getSessionListener().sessionReady(session);
		}
	}

	/*
	 * Random + prf helpers
	 */

	private byte[] getRandomBytes(int num) {
		byte[] bytes = new byte[num];
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	/**
	 * setSeed adds the client random to the generator's existing seed rather than replacing it,
	 * and then the 48 premaster bytes are drawn.
	 */
	private byte[] getRandomBytes(int num, byte[] seed) {
		byte[] bytes = new byte[num];
		secureRandom.setSeed(seed);
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Labels are hashed as ASCII bytes, so both sides get identical input whatever the platform
	 * charset.
	 */
	private static byte[] getLabelBytes(String label) throws UnsupportedEncodingException {
		return label.getBytes("US-ASCII");
	}

	/**
	 * Chained expansion with seed = "key expansion" || serverRandom || clientRandom: a1 =
	 * prf(master, seed), a2 = prf(master, a1, seed), a3 = prf(master, a2, seed). a1 only feeds a2,
	 * and a2 plus a3 give 48 + 48 = 96 bytes, the 6 × 16 that KeyMaterials slices.
	 */
	private static KeyMaterials getKeyMaterials(byte[] masterSecret, byte[] serverRandom, byte[] clientRandom) throws Exception {
		ByteArray seed = new ByteArray(getLabelBytes("key expansion"), serverRandom, clientRandom);
		byte[] a1 = prf(masterSecret, seed.array());
		byte[] a2 = prf(masterSecret, a1, seed.array());
		byte[] a3 = prf(masterSecret, a2, seed.array());
		return new KeyMaterials(a2, a3);
	}

	/**
	 * HMAC-SHA384 keyed with secret over the seed parts concatenated in order, always yielding 48
	 * bytes. A new Mac per call means concurrent workers share no Mac state.
	 */
	private static byte[] prf(byte[] secret, byte[]... seed) throws Exception {
		Mac mac = Mac.getInstance(Algoritms.HMAC_ALGORITM);
		mac.init(new SecretKeySpec(secret, Algoritms.HMAC_ALGORITM));
		for (int i = 0; i < seed.length; i++) {
			byte[] s = seed[i];
			mac.update(s);
		}
		return mac.doFinal();
	}

	/**
	 * Marks the step done and throws if it already was, so each message type is accepted at most
	 * once per handshake state. It does not check which other steps ran first.
	 */
	private void validateStep(Session session, HandshakeStep step) throws Exception {
		HandshakeState handshakeState = getHandshakeState(session);
		boolean stepExecuted = handshakeState.step[step.ordinal()];
		if (stepExecuted)
			throw new Exception("Step already executed! step=" + step);
		handshakeState.step[step.ordinal()] = true;
	}

	/*
	 * Pk encrypted payload
	 */

	private static final class PublicKeyPackage {

		final SymmetricAlgorithm algorithm;
		final byte[] clientRandom;
		final byte[] premasterSecret;

		public PublicKeyPackage(SymmetricAlgorithm algorithm, byte[] clientRandom, byte[] premasterSecret) {
			this.algorithm = algorithm;
			this.clientRandom = clientRandom;
			this.premasterSecret = premasterSecret;
		}

		/**
		 * Parses the layout toBytes writes: a 1-byte algorithm id, then a 4-byte big-endian length
		 * plus bytes for the client random, and the same for the premaster secret. Each length is
		 * checked against the remaining bytes, so a bad length throws IllegalArgumentException
		 * before allocating. A buffer too short for a header still fails inside ByteBuffer.
		 */
		public PublicKeyPackage(byte[] bytes) {
			ByteBuffer buf = ByteBuffer.wrap(bytes);
			byte id = buf.get();
			algorithm = SymmetricAlgorithm.fromId(id);
			int srLen = buf.getInt();
			if (srLen < 0 || srLen > buf.remaining())
				throw new IllegalArgumentException("Invalid client random length: " + srLen);
			clientRandom = new byte[srLen];
			buf.get(clientRandom);
			int prLen = buf.getInt();
			if (prLen < 0 || prLen > buf.remaining())
				throw new IllegalArgumentException("Invalid premaster secret length: " + prLen);
			premasterSecret = new byte[prLen];
			buf.get(premasterSecret);
		}

		public byte[] toBytes() {
			int srLen = clientRandom.length;
			int prLen = premasterSecret.length;
			// Exact size with no slack; for the usual lengths, 1 + 4 + 32 + 4 + 48 = 89 bytes.
			ByteBuffer buf = ByteBuffer.allocate(1 + 4 + srLen + 4 + prLen);
			buf.put(algorithm.id());
			buf.putInt(srLen).put(clientRandom);
			buf.putInt(prLen).put(premasterSecret);
			return buf.array();
		}
	}

	/*
	 * Key materials (calculated from prf)
	 */

	private static final class KeyMaterials extends ByteArray {

		private static final long serialVersionUID = 6412536658636435963L;

		/**
		 * Each slice is 16 bytes, so the write keys are 128 bits.
		 */
		private static final int MATLEN = 16;

		/**
		 * Six 16-byte slices in fixed order: client MAC secret, server MAC secret, client key,
		 * server key, client IV, server IV. The assert checks for the 96 bytes that
		 * getKeyMaterials supplies.
		 */
		public KeyMaterials(byte[]... otherArrays) {
			super(otherArrays);
			assert length() == MATLEN * 6;
		}

		public byte[] getClientWriteMacSecret() {
			return subArray(0, MATLEN);
		}

		public byte[] getServerWriteMacSecret() {
			return subArray(MATLEN, MATLEN);
		}

		public byte[] getClientWriteKey() {
			return subArray(MATLEN * 2, MATLEN);
		}

		public byte[] getServerWriteKey() {
			return subArray(MATLEN * 3, MATLEN);
		}

		public byte[] getClientWriteIV() {
			return subArray(MATLEN * 4, MATLEN);
		}

		public byte[] getServerWriteIV() {
			return subArray(MATLEN * 5, MATLEN);
		}
	}

	/*
	 * Handshake hash (exchanged to verify)
	 */

	private static final class HandshakeHash {

		final byte[] localHandshakeHash;
		final byte[] encryptedLocalHandshakeHash;
		final byte[] remoteHandshakeHash;

		public HandshakeHash(byte[] handshakeHash, byte[] encryptedLocalHandshakeHash, byte[] remoteHandshakeHash) {
			this.localHandshakeHash = handshakeHash;
			this.encryptedLocalHandshakeHash = encryptedLocalHandshakeHash;
			this.remoteHandshakeHash = remoteHandshakeHash;
		}

		@Override
		public String toString() {
			return "HandshakeHash [localHandshakeHash=" + ByteArray.asHex(localHandshakeHash)+ ", encryptedLocalHandshakeHash="
					+ ByteArray.asHex(encryptedLocalHandshakeHash)+", remoteHandshakeHash=" + ByteArray.asHex(remoteHandshakeHash)+ "]";
		}
	}

	/*
	 * Handshake state (held by session)
	 */

	private static final class HandshakeState {

		/**
		 * Set when the state is created at the first handshake access on this session;
		 * notifySessionSecured measures from it.
		 */
		final long timestamp = System.currentTimeMillis();
		/**
		 * serverRandom is set on the server by secureSessionStarted and on the client by the ready
		 * message. handshakeHash holds the server hash the client expects. algorithm is set only
		 * while a public key request is pending.
		 */
		byte[] serverRandom;
		byte[] handshakeHash;
		SymmetricAlgorithm algorithm;
		boolean[] step = new boolean[HandshakeStep.values().length];
	}
}

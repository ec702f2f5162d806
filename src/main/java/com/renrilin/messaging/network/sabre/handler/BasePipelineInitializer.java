/*
 * Builds the Netty pipeline for each messaging channel, with the TLS context prepared once per
 * initializer. The constructor assembles a key manager from the configured private key and
 * certificate, a trust manager and an SslContext whose provider it selects. It wraps any security
 * or I/O failure in a RuntimeException. initChannel reads channel attributes to decide whether to
 * add an HTTP proxy handler and whether to add TLS, and either way hands subclasses a future
 * through registerAppStartListener that completes when the channel is ready. Traffic shaping,
 * framing codecs, lifecycle and exception handlers follow in a fixed order, with optional flush
 * batching added last.
 */
package com.renrilin.messaging.network.sabre.handler;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.network.IControlMessageAgent;
import com.renrilin.messaging.network.ISabreNetworkConfig;
import com.renrilin.messaging.network.sabre.SabreChannelAttribute;
import com.renrilin.messaging.network.sabre.TlsFailedConnectionListener;
import com.renrilin.messaging.network.sabre.proxy.SabreProxyProtocol;
import com.renrilin.net.HostAndPortUtil;
import com.renrilin.pki.SelfSignedTrustManagerFactory;
import com.renrilin.pki.keystore.PrivateKeyAndCert;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.StringListProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;

import io.netty.channel.AbstractChannel;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.flush.FlushConsolidationHandler;
import io.netty.handler.proxy.ProxyHandler;
import io.netty.handler.ssl.OpenSsl;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import io.netty.util.concurrent.DefaultPromise;
import io.netty.util.concurrent.Future;
import io.netty.util.internal.EmptyArrays;

import java.io.IOException;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

public abstract class BasePipelineInitializer extends ChannelInitializer<AbstractChannel> {

	/**
	 * Declares restart-only TLS settings, each parsed as a semicolon-separated list; with the
	 * defaults, three cipher suites and the single protocol TLSv1.2 are listed.
	 */
	@PropertyContainer
	public static class Config {

		@Property(name = "c42.messaging.sabre.tls.ciphers",
				defaultValue = "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA;"
						+ "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA;"
						+ "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
				requiresRestart = true
		)

		@PropertyDescription("The list of supported cipher suites. " +
				"The list of supported cipher suites may be limited by the JCE policy on the machine. " +
				"For more information, see : " +
				"https://docs.oracle.com/javase/8/docs/technotes/guides/security/SunProviders.html")
		public static final StringListProperty SABRE_TLS_CIPHERS = StringListProperty.usingSemicolonDelimiter();

		@Property(
				name = "c42.messaging.sabre.tls.protocols",
				defaultValue = "TLSv1.2",
				requiresRestart = true
		)
		@PropertyDescription("The list of enabled TLS protocol versions. " +
				" The list of supported protocols may be limited by the JCE policy on the machine. " +
				"For more information, see : " +
				"https://docs.oracle.com/javase/8/docs/technotes/guides/security/SunProviders.html")
		public static final StringListProperty SABRE_TLS_PROTOCOLS = StringListProperty.usingSemicolonDelimiter();
	}

	private static final Logger log = LoggerFactory.getLogger(BasePipelineInitializer.class, "SABRE::");

	/**
	 * One instance of each is added to every pipeline built by any initializer;
	 * ChannelExceptionHandler is marked sharable, which Netty requires for this reuse.
	 */
	private static final ChannelExceptionHandler exceptionHandler = new ChannelExceptionHandler();
	private static final ProtoWrapperUnboxingHandler protoUnboxHandler = new ProtoWrapperUnboxingHandler();

	/**
	 * The same lifecycle handler and global shaper instances go into every channel this
	 * initializer builds, so the global shaper's limits span all of those channels together.
	 */
	private final ChannelLifecycleHandler lifecycleHandler;
	private final GlobalTrafficShapingHandler globalTrafficHandler;

	protected final ISabreNetworkConfig networkConfig;

	private IControlMessageAgent controlMessageAgent;
	/**
	 * Built once in the constructor; buildSslHandler creates a fresh engine from it for each
	 * channel.
	 */
	private final SslContext sslContext;

	public BasePipelineInitializer(final ChannelLifecycleHandler lifecycleHandler, final GlobalTrafficShapingHandler globalTrafficShaper,
			final ISabreNetworkConfig networkConfig, final IControlMessageAgent controlMessageAgent) {
		Preconditions.checkNotNull(lifecycleHandler);
		Preconditions.checkNotNull(networkConfig);
		Preconditions.checkNotNull(controlMessageAgent);

		this.lifecycleHandler = lifecycleHandler;
		this.globalTrafficHandler = globalTrafficShaper;
		this.networkConfig = networkConfig;
		this.controlMessageAgent = controlMessageAgent;

		// The fields above must be assigned first because buildSslContext reads networkConfig. The
		// build methods and getSslContextBuilder are overridable and run here, before any subclass
		// field initializers have run.
		try {
			final TrustManagerFactory trustManager = buildTrustManagerFactory();
			final KeyManagerFactory keyManager = buildKeyManagerFactory(this.networkConfig.getPrivateKeyAndCert());
			this.sslContext = buildSslContext(trustManager, keyManager);
		}
		catch (GeneralSecurityException | IOException e) {
			// The cause is kept so the underlying security or I/O error stays visible to whoever
			// constructed the initializer.
			throw new RuntimeException("Error loading/building TLS context", e);
		}
	}

    ISabreNetworkConfig getNetworkConfig() {
        return this.networkConfig;
    }

	/**
	 * Lets subclasses act once the channel is ready to start (TLS handshake done, or channel active when direct).
	 */
    protected abstract void registerAppStartListener(final AbstractChannel channel, final Future<Channel> sslHandshakeFuture);

	/**
	 * Called by Netty when a channel is registered; the resulting order is PROXY (optional),
	 * per-channel shaper, global shaper, SSL (unless direct), time tracking, decoder, the two
	 * frame encoders, unboxer, lifecycle, exception, then FLUSH_BATCHER (optional).
	 */
	@Override
	protected void initChannel(AbstractChannel ch) throws Exception {
		final ChannelPipeline pipe = ch.pipeline();

		// A direct channel gets no TLS; a non-null proxy address puts the proxy handler nearest
		// the socket, so its exchange with the proxy completes before any TLS or framed bytes
		// pass.
		final boolean isDirect = SabreChannelAttribute.get(ch, SabreChannelAttribute.DIRECT);
		final HostAndPort proxyAddress = SabreChannelAttribute.get(ch, SabreChannelAttribute.PROXY_ADDRESS);
		if (proxyAddress != null) {
			// The proxy handler takes a resolved socket address
			final SocketAddress proxySocketAddress = HostAndPortUtil.toResolvedSocketAddress(proxyAddress);
			final ProxyHandler proxyHandler = SabreProxyProtocol.HTTP.getProxyHandler(proxySocketAddress);
			log.debug("Adding proxy handler {}. proxyAddress={}", proxyHandler, proxySocketAddress);
			pipe.addLast("PROXY", proxyHandler);
		}

		// 2000L is the counter check interval in milliseconds; with no read or write limits given,
		// this per-channel shaper only measures traffic.
		final ChannelTrafficShapingHandler channelTrafficShaper = new ChannelTrafficShapingHandler(2000L);
		pipe.addLast("CHANNEL_TRAFFIC_SHAPER_HANDLER", channelTrafficShaper);
		pipe.addLast("GLOBAL_TRAFFIC_SHAPER_HANDLER", globalTrafficHandler);

		if (!isDirect) {

			final SslHandler sslHandler = buildSslHandler(ch, this.sslContext);
			pipe.addLast("SSL", sslHandler);

			// The subclass registers its listener before TlsFailedConnectionListener is added, and
			// Netty notifies listeners in the order they were added.
			final Future<Channel> sslHandshakeFuture = sslHandler.handshakeFuture();
			registerAppStartListener(ch, sslHandshakeFuture);
			sslHandshakeFuture.addListener(new TlsFailedConnectionListener(ch));
		} else {
			// Without TLS, readiness is signalled by this promise, stored on the channel so
			// ChannelLifecycleHandler.channelActive can remove it and complete it with the channel
			// once the connection is active.
			final DefaultPromise<Channel> onActivePromise = new DefaultPromise<Channel>(ch.eventLoop());
			SabreChannelAttribute.set(ch, SabreChannelAttribute.ON_ACTIVE_PROMISE, onActivePromise);
			registerAppStartListener(ch, onActivePromise);
		}

		pipe.addLast("TIME_TRACKING_HANDLER", new ReadWriteTimeTrackingHandler());
		// The decoder and both frame encoders share the one configured maximum message size.
		pipe.addLast("MESSAGE_DECODER", new MessageDecoder(this.networkConfig.getMaxMessageSize(), this.controlMessageAgent));
		pipe.addLast("PROTO_MESSAGE_FRAME_ENCODER", new ProtoMessageFrameEncoder(this.networkConfig.getMaxMessageSize()));
		pipe.addLast("LEGACY_FRAME_ENCODER", new LegacyMessageFrameEncoder(this.networkConfig.getMaxMessageSize()));
		pipe.addLast("PROTO_WRAPPER_UNBOXER", protoUnboxHandler);
		pipe.addLast("CHANNEL_LIFECYCLE_HANDLER", lifecycleHandler);
		pipe.addLast("EXCEPTION", exceptionHandler);

		// Added at the tail, so flushes issued on the channel reach it before any other outbound
		// handler.
		buildFlushConsolidationHandler().ifPresent(h -> pipe.addLast("FLUSH_BATCHER", h));

		log.debug("Finished building connection pipeline. channel={}, pipeline={}", ch, pipe);
	}

	/**
	 * Logs the failure to initialize the channel and closes it
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		final StackTraceElement[] stackTrace = cause.getStackTrace();
		String topFrameLocation = "";
		if (stackTrace.length > 0) {
			StackTraceElement topFrame = stackTrace[0];
			topFrameLocation = String.format(" [%s.%s (line %d)]",
					topFrame.getClassName(), topFrame.getMethodName(), topFrame.getLineNumber());
		}
		log.infoWithDebugStack("Failed to initialize channel {}. msg=\"{}\" {}", cause, ctx.channel(), cause.getMessage(), topFrameLocation);
		// Closing stops a channel whose pipeline setup failed from being left open with a partial
		// pipeline.
		ctx.close();
	}

	/**
	 * Returns empty when batching is disabled, so no FLUSH_BATCHER is added. Otherwise Netty
	 * forwards one real flush after at most maxWritesBeforeFlush flush calls, and the second flag
	 * decides whether flushes outside a read loop are also consolidated or passed straight
	 * through.
	 */
	private Optional<FlushConsolidationHandler> buildFlushConsolidationHandler() {
		if (!networkConfig.isFlushBatchingEnabled()) {
			log.debug("Batching of flush operations is disabled. config={}", networkConfig);
			return Optional.empty();
		}

		final int maxWritesBeforeFlush = networkConfig.maxWritesBeforeForcedFlush();
		final boolean batchWithoutInProgressRead = networkConfig.shouldAlwaysBatchFlushes();

		final FlushConsolidationHandler batchHandler = new FlushConsolidationHandler(maxWritesBeforeFlush, batchWithoutInProgressRead);
		return Optional.of(batchHandler);
	}

	/**
	 * Builds the trust manager used to check peer certificates.
	 */
	protected TrustManagerFactory buildTrustManagerFactory() {
		return SelfSignedTrustManagerFactory.getInstance();
	}

	@VisibleForTesting
	protected KeyManagerFactory buildKeyManagerFactory(PrivateKeyAndCert privateKeyAndCert) throws GeneralSecurityException, IOException {

		// Requests the SunX509 algorithm from the SunJSSE provider by name; if either is absent,
		// getInstance throws a GeneralSecurityException, which the constructor rethrows as a
		// RuntimeException.
		final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");

		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null arguments initialises an empty in-memory keystore, which is required
		// before any entry can be set.
		ks.load(null, null);
		// The entry password and the one given to init below are the same array, so the factory
		// can recover the key; the entry's certificate chain comes from certArray.
		ks.setKeyEntry("key", privateKeyAndCert.privateKey, EmptyArrays.EMPTY_CHARS, privateKeyAndCert.certArray());
		keyManagerFactory.init(ks, EmptyArrays.EMPTY_CHARS);
		return keyManagerFactory;
	}

	/**
	 * Builds the TLS context: selects the SSL provider and sets the trust manager, the key manager, and the protocols
	 * and ciphers from the network config.
	 */
	@VisibleForTesting
	protected SslContext buildSslContext(TrustManagerFactory trustManager, KeyManagerFactory keyManager) throws SSLException {
		Preconditions.checkNotNull(trustManager);
		Preconditions.checkNotNull(keyManager);

		final SslContextBuilder sslContextBuilder = getSslContextBuilder(keyManager);

		// If the config explicitly asks for the JDK SSL provider, use it, otherwise if the OpenSSL provider isn't available,
		// use the JDK provider; if the OpenSSL provider is available, use it
		boolean useJdkSslProvider = networkConfig.shouldUseJdkSslProvider();
		// Example: with the config flag false and OpenSSL missing, JDK is used; with the flag
		// false and OpenSSL present, OPENSSL is used; with the flag true, JDK is used regardless.
		if (!useJdkSslProvider) {
			if (!OpenSsl.isAvailable()) {
				useJdkSslProvider = true;
				log.debug("Using JDK SSL Provider since OpenSsl is not available on this platform");
			}
		}

		if (useJdkSslProvider) {
			sslContextBuilder.sslProvider(SslProvider.JDK);
		} else {
			sslContextBuilder.sslProvider(SslProvider.OPENSSL);
		}

		// Each builder call replaces any earlier value, so trust manager, key manager, protocols
		// and ciphers set here override anything the subclass builder already configured.
		return sslContextBuilder
				.trustManager(trustManager)
				.keyManager(keyManager)
				.protocols(this.networkConfig.getSabreProtocols().toArray(new String[0]))
				.ciphers(this.networkConfig.getSabreCiphers())
				.build();
	}

	protected SslHandler buildSslHandler(final AbstractChannel channel, final SslContext sslCtx) {
		// Each engine allocates from the channel's own allocator. Demanding client auth means
		// that, in server mode, a peer that offers no certificate fails the handshake.
		final SSLEngine engine = sslCtx.newEngine(channel.alloc());
		engine.setNeedClientAuth(true); // require client auth
		logSSLEngineConfiguration(engine);
		return new SslHandler(engine);
	}

	protected void logSSLEngineConfiguration(SSLEngine engine) {
		// The four arrays are fetched only when debug logging is on; a null array prints as NONE.
		if (log.isDebugEnabled()) {
			final String[] enabledCipherSuites = engine.getEnabledCipherSuites();
			final String[] supportedCipherSuites = engine.getSupportedCipherSuites();
			final String[] enabledProtocols = engine.getEnabledProtocols();
			final String[] supportedProtocols = engine.getSupportedProtocols();

			log.debug("!!! Ciphers: {} !!!", (enabledCipherSuites == null ? "NONE" : Arrays.asList(enabledCipherSuites)));
			log.debug("!!! Supported Ciphers: {} !!!", (supportedCipherSuites == null ? "NONE" : Arrays.asList(supportedCipherSuites)));
			log.debug("!!! Protocols: {} !!!", (enabledProtocols == null ? "NONE" : Arrays.asList(enabledProtocols)));
			log.debug("!!! Supported protocols: {} !!!", (supportedProtocols == null ? "NONE" : Arrays.asList(supportedProtocols)));
		}
	}

	/**
	 * Subclasses supply the builder, which in Netty fixes client or server mode; it is called from
	 * the constructor through buildSslContext.
	 */
	protected abstract SslContextBuilder getSslContextBuilder(KeyManagerFactory keyManager);
}

/*
 * Supplies lazily built Cognito credentials and the AWS region to the engine, and also acts as the
 * basic-auth REST client that the identity-provider factory uses to fetch an identity id and token
 * from the STS service. The provider and region are cached under the instance lock. They are
 * rebuilt on first demand, when an authority peer becomes ready and when the proxy configuration
 * changes. Each rebuild reads the login key from key storage and the STS URL from shared config,
 * and leaves no provider if either is missing. A StsProviderChangedEvent on the engine bus tells
 * listeners that a new provider was built or that an existing one was lost.
 */
package com.renrilin.engine.v3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.ClientConfigurationFactory;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClientBuilder;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.model.IDataKeyStorage;
import com.ixlatra.service.proxy.ProxyChangedEvent;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.RestHttpResponse;
import com.renrilin.rest.RestRequester;
import com.renrilin.rest.RestRequesterFactory;
import com.renrilin.security.sts.StsSharedConfig;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.sts.client.aws.AnonymousAWSCredentialsProvider;
import com.renrilin.sts.client.aws.BasicAuthenticationRestClient;
import com.renrilin.sts.client.aws.CognitoCredentialsProvider;
import com.renrilin.sts.client.aws.EndpointAWSIdentityProvider;
import com.renrilin.sts.client.aws.EndpointAWSIdentityProviderFactory;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.StringProperty;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.StringUtils;

@AuthScope
public class STSService extends AbstractIdleService implements IAuthorizedService, BasicAuthenticationRestClient {

    private static final Logger log = LoggerFactory.getLogger(STSService.class);

    @PropertyContainer
    public static class Config {
        /**
         * Read afresh on each rebuild and passed to the identity-provider factory together with
         * this service as its REST client, so a changed value takes effect at the next rebuild
         * without a restart.
         */
        @Property(name = "sts.aws.cognito.id.and.token.path", defaultValue = "/api/v1/awsCognitoIdentityIdAndToken", requiresRestart = false)
        @PropertyDescription("The URL for aquiring an identiy id and token.")
        public static StringProperty STS_ID_TOKEN_PATH = StringProperty.create();
    }

    /**
     * Sentinel that getLoginKey returns when storage holds no key; it is compared by content with
     * Arrays.equals, so the array's identity does not matter.
     */
    static final byte[] INVALID_LOGIN_KEY = "InvalidLoginKey".getBytes();
    /**
     * Region reported by getAwsRegion until a rebuild has successfully read one from the endpoint
     * provider.
     */
    static final String DEFAULT_AWS_REGION = "us-east-1";

    private final EventBus systemEventBus;
    private final EventBus engineEventBus;
    private final IdentityInfo identityInfo;
    private final IDataKeyStorage dataKeyStorage;
    private final RestRequesterFactory restRequesterFactory;

    @GuardedBy("this")
    private CognitoCredentialsProvider credProvider;

    /**
     * Assigned only on the success path of a rebuild, so the early returns and the catch block
     * leave any earlier region in place.
     */
    @GuardedBy("this")
    private Optional<String> awsRegion = Optional.empty();

    @Inject
    STSService(final EventBus systemEventBus,
               final @Named("v3Engine") EventBus engineEventBus,
               final IdentityInfo identityInfo,
               final IDataKeyStorage dataKeyStorage,
               final RestRequesterFactory restRequesterFactory) {
        this.systemEventBus = systemEventBus;
        this.engineEventBus = engineEventBus;
        this.identityInfo = identityInfo;
        this.dataKeyStorage = dataKeyStorage;
        this.restRequesterFactory = restRequesterFactory;
    }

    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();
        // Subscribing to both buses lets the @Subscribe handlers below receive peer-ready and
        // proxy events, but only between startUp and shutDown.
        systemEventBus.register(this);
        engineEventBus.register(this);
        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();
        systemEventBus.unregister(this);
        engineEventBus.unregister(this);
        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    /**
     * Returns the cached provider if there is one; otherwise it tries one rebuild per call, so
     * while the login key or STS URL is missing every call retries and returns empty.
     */
    public synchronized Optional<CognitoCredentialsProvider> getCredentialsProvider() {
        if (this.credProvider != null) {
            return Optional.of(this.credProvider);
        } else {
            resetCredentialsProvider();
            return Optional.ofNullable(this.credProvider);
        }
    }

    /**
     * A rebuild triggered here also replaces credProvider as a side effect. If the rebuild yields
     * no region, the result is DEFAULT_AWS_REGION.
     */
    public synchronized String getAwsRegion() {
        if (!this.awsRegion.isPresent()) {
            resetCredentialsProvider();
        }
        return this.awsRegion.orElse(DEFAULT_AWS_REGION);
    }


    /**
     * Builds a new requester per call against the current STS URL, sends a GET with JSON content
     * type and basic auth, and parses the body into responseType. It returns null on any failure:
     * request failures are logged at info, anything else at warn. Callers must therefore treat
     * null as "no token".
     */
    @Override
    public <T> T get(final String uri, final String userName, final String password, final Class<T> responseType) throws IOException {
        try {
            // Resolve STSUrl on every request in order to get the latest config.
            final String stsUrl = StsSharedConfig.STS_URL.getValue();
            log.info("Get: stsUrl={}, uri={}, userName={}", stsUrl, uri, userName);
            final RestRequester requester = this.restRequesterFactory.newBuilder().urlPrefix(stsUrl).build();
            final RestHttpResponse response = requester.get(uri)
                                                       .header("Content-Type", "application/json")
                                                       .basicAuth(userName, password)
                                                       .execute();
            // A non-OK status makes this throw, so the body is parsed only for successful
            // responses and a failed status ends in the null return.
            response.assertOK();
            return response.getBody(responseType);

        } catch (final RestRequester.RequestFailedException re) {
            log.info("Request to STS failed, presumably offline. uri={}, username={}, message={}", uri, userName, re.getMessage());
        } catch (final Exception e) {
            log.warn("Could not get token from STS. uri={}, username={}", e, uri, userName);
        }
        return null;
    }

    @Subscribe
    public void onPeerReady(final PeerReadyEvent event) {
        try {
            // Only connections to an authority peer trigger a rebuild. Exceptions are logged here
            // rather than propagated to the event bus.
            if (event.getPeerConnectInfo().isAuthority()) {
                resetCredentialsProvider();
            }
        } catch (final Exception e) {
            log.warnWithDebugStack("Failed to handle peer ready event={}", e, event);
        }
    }

    @Subscribe
    public void handleProxyChangedEvent(final ProxyChangedEvent event) {
        log.info("Proxy configuration has changed");
        // Rebuilds immediately, so the next provider and its Cognito client are created after the
        // proxy change.
        resetCredentialsProvider();
    }

    private synchronized void resetCredentialsProvider() {
        // Captured before anything is changed, so the failure path knows whether a working
        // provider was lost and must be announced.
        final boolean hadProvider = this.credProvider != null;
        // TODO - do this in a way that would allow using other providers instead of a login key. e.g. C42ReporterCredentialsProvider
        final byte[] loginKey = getLoginKey();
        // Both early exits clear the provider but post no event, even if a provider existed
        // before.
        if (Arrays.equals(loginKey, INVALID_LOGIN_KEY)) {
            log.info("No login key available for use with cognito credentials.");
            this.credProvider = null;
            return;
        } else if (StringUtils.isBlank(StsSharedConfig.STS_URL.getValue())) {
            log.info("No sts url available for use with cognito credentials.");
            this.credProvider = null;
            return;
        }
        try {
            log.info("Creating CognitoCredentialsProviderFactory");
            final EndpointAWSIdentityProviderFactory factory = new EndpointAWSIdentityProviderFactory(Config.STS_ID_TOKEN_PATH.getValue(), this, this.identityInfo.getGuid(),
                                                                                                      loginKey);
            final EndpointAWSIdentityProvider endpointIdentityProvider = factory.get();
            this.awsRegion = Optional.of(endpointIdentityProvider.getRegion().getName());
            this.credProvider = newCognitoCredentialsProvider(endpointIdentityProvider);
            // Posted after both fields are set, so a subscriber that calls getCredentialsProvider
            // gets the new provider.
            this.engineEventBus.post(new StsProviderChangedEvent());
        } catch (final Exception e) {
            log.infoWithDebugStack("Could not create STS credentials factory", e);
            this.credProvider = null;
            // A failed rebuild posts only when it took away a provider that existed. Repeated
            // failures with no prior provider stay silent.
            if (hadProvider) {
                this.engineEventBus.post(new StsProviderChangedEvent());
            }
        }
    }

    private byte[] getLoginKey() {
        final IArchiveKey archiveKey = this.dataKeyStorage.getLoginKey();
        if (null != archiveKey) {
            log.debug("STS using loginkey hash: {}", archiveKey.getHash());
            return archiveKey.getRawKey();
        } else {
            return INVALID_LOGIN_KEY;
        }
    }

    /**
     * Builds an anonymous-credential Cognito identity client with the SDK's default client
     * configuration in the endpoint provider's region, then pairs it with that endpoint provider.
     */
    private CognitoCredentialsProvider newCognitoCredentialsProvider(final EndpointAWSIdentityProvider endpointIdentityProvider) {
        final ClientConfigurationFactory cccFactory = new ClientConfigurationFactory();
        final ClientConfiguration clientConfiguration = cccFactory.getConfig();

        final AmazonCognitoIdentityClientBuilder builder = AmazonCognitoIdentityClient.builder()
                                                                                      .withCredentials(new AnonymousAWSCredentialsProvider())
                                                                                      .withClientConfiguration(clientConfiguration)
                                                                                      .withRegion(endpointIdentityProvider.getRegion());

        // The cast is needed because the builder's build method returns the client interface type,
        // not the concrete class.
        final AmazonCognitoIdentityClient identityClient = (AmazonCognitoIdentityClient) builder.build();

        return new CognitoCredentialsProvider(endpointIdentityProvider, identityClient);
    }

    /**
     * Carries no data; listeners must call getCredentialsProvider or getAwsRegion to learn the new
     * state.
     */
    public static class StsProviderChangedEvent {

    }

}

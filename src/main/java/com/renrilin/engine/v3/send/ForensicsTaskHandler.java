/*
 * Builds and runs a send-task handler whose batches go to a data-ingest service through an AWS
 * client, with batch limits taken from the forensics settings. The constructor stores its
 * services, builds the batch handler, and only then calls the base init(). The client signs
 * requests with the STS-supplied Cognito provider when one exists and with anonymous credentials
 * otherwise. An STS provider change event resets the forensics data pipe through the data pipe
 * service.
 */
package com.renrilin.engine.v3.send;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.renrilin.batcher.TimedBatcher;
import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.LocalIdentity;
import com.renrilin.engine.v3.STSService;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.forensics.ForensicsTransformer;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.Network;
import com.renrilin.queue.BlockingQueueWorker;
import com.renrilin.securitycenter$.DeviceEventsAwsClient;
import com.renrilin.securitycenter.DeviceEvents;
import com.renrilin.sts.client.aws.AnonymousAWSCredentialsProvider;
import com.renrilin.sts.client.aws.CognitoCredentialsProvider;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.config.RequestConfig;

public class ForensicsTaskHandler extends AbstractTaskHandler {
    private static Logger log = LoggerFactory.getLogger(ForensicsTaskHandler.class, "V3E::");

    private final DataPipeService dataPipeService;
    private final IForensicsSettingsService settingsService;
    private final IForensicsLocalStorageService forensicsLocalStorageService;
    private final ForensicsTaskBatchHandler batchHandler;
    private final STSService stsService;
    private final LocalIdentity identity;

    public ForensicsTaskHandler(EventBus engineEventBus,
                                DataPipeService dataPipeService,
                                IForensicsSettingsService settingsService,
                                IForensicsLocalStorageService forensicsLocalStorageService,
                                STSService stsService,
                                LocalIdentity identity) {

        super(engineEventBus);
        this.dataPipeService = dataPipeService;
        this.settingsService = settingsService;
        this.forensicsLocalStorageService = forensicsLocalStorageService;
        this.stsService = stsService;
        this.identity = identity;

        // The batch handler is built before init() so that getBatchHandler() returns this instance
        // rather than the unassigned final field if base setup asks for it; building it also needs
        // stsService and settingsService, which are assigned just above.
        this.batchHandler = buildBatchHandler();

        init();
    }

    @Override
    protected ThreadFactory newThreadFactory(long id) {
        return new TaskHandlerThreadFactory(String.valueOf(id));
    }

    @Override
    protected BlockingQueueWorker<AbstractSendTask> initQueueWorker(long id) {
        return new TaskQueueWorker("" + ForensicsTaskHandler.class.getSimpleName() + "-" + id, queue, batcher, stats);
    }

    @Override
    protected TimedBatcher.BatchCallback<AbstractSendTask> getBatchHandler() {
        return batchHandler;
    }

    @Override
    public void tearDown() {
        super.tearDown();
        batchHandler.tearDown();
    }

    /**
     * Resolves credentials, builds the data-ingest client with timeouts taken from Config, and
     * wraps it in a ForensicsTaskBatchHandler; the timeouts are read once here, so later property
     * changes reach only handlers built afterwards.
     */
    private ForensicsTaskBatchHandler buildBatchHandler() {
        // create credentials provider
        final Optional<CognitoCredentialsProvider> cognitoProvider = stsService.getCredentialsProvider();

        final AWSCredentialsProvider credsProvider;
        // An empty Optional from STS selects anonymous credentials, so the client is still built
        // and the fallback is logged rather than thrown.
        if (cognitoProvider.isPresent()) {
            credsProvider = cognitoProvider.get();
        } else {
            log.info("STS unavailable. Attempting connection with anonymous credentials.");
            credsProvider = new AnonymousAWSCredentialsProvider();
        }

        // create the api client for posting to data ingest
        DeviceEvents api = null;
        // If anything in client construction throws, the error is logged and api stays null; the
        // batch handler is then built with that null client.
        try {
            final RequestConfig requestBuilder = RequestConfig.custom()
                    .setConnectTimeout(Config.REQUEST_CONNECT_TIMEOUT.getValueAsInt())
                    .setSocketTimeout(Config.REQUEST_SOCKET_TIMEOUT.getValueAsInt())
                    .build();

            // The endpoint comes from the settings service and the region from STS, and the
            // request config applies both Config timeouts, for example 30000 ms each by default,
            // to every request.
            api = DeviceEventsAwsClient.builder(settingsService.getDataIngestServiceAddress(), stsService.getAwsRegion())
                    .clientConfigurator(hcb -> hcb.setDefaultRequestConfig(requestBuilder))
                    .iamCredentials(credsProvider)
                    .build();

            log.info("Created Aws Client for location: {}", settingsService.getDataIngestServiceAddress());
        } catch (Exception e) {
            log.error("Could not create DeviceEventsAwsClient", e);
        }

        // create the batch handler
        ForensicsTaskBatchHandler batchHandler = new ForensicsTaskBatchHandler(api,
                                                                               identity,
                                                                               settingsService,
                                                                               forensicsLocalStorageService,
                                                                               Optional.empty(),
                                                                               new DISTransmitUtil(),
                                                                               new ForensicsTransformer(new Network()),
                                                                               Optional.empty());
        // Both Optional.empty() arguments leave those constructor options unset for this handler.
        return batchHandler;
    }

    @Override
    public void resetHandler() {
        dataPipeService.resetForensics();
    }

    @Override
    protected String identifier() {
        return "DIS-" + id;
    }

    @Override
    protected long maxQueueSize() {
        // The queue limit is five reports' worth, for example a report size of 100 gives 500.
        return settingsService.getReportSize() * 5;
    }

    @Override
    protected long maxBatchDelay() {
        return settingsService.getReportDelay();
    }

    @Override
    protected int maxBatchSize() {
        // The batch size limit and the item-count limit below both equal the report size, so
        // whichever is reached first closes a batch.
        return settingsService.getReportSize();
    }

    @Override
    protected int maxBatchNumItems() {
        return settingsService.getReportSize();
    }

    /**
     * Invoked by the EventBus when STS reports a provider change; resetting the forensics pipe is
     * the only reaction here.
     */
    @Subscribe
    public void handleStsAvailableEvent(STSService.StsProviderChangedEvent event) {
        log.info("STS provider has changed.");

        resetHandler();
    }

    /**
     * Delegates to the batch handler built in the constructor, so it acts on the same instance
     * that receives batches.
     */
    public void dataIngestTransmit() {
        batchHandler.dataIngestTransmit();
    }

    /**
     * Both timeouts are in milliseconds, default to 30000, and are converted to int for the HTTP
     * request config.
     */
    @PropertyContainer
    public static class Config {
        @Property(name = "v3.forensics.dis.transmission.connect.timeout", defaultValue = "30000", requiresRestart = false)
        @PropertyDescription("The connect timeout in milliseconds. How long the client will wait for a connection.")
        public static TimeProperty REQUEST_CONNECT_TIMEOUT = TimeProperty.create(TimeUnit.MILLISECONDS);

        @Property(name = "v3.forensics.dis.transmission.socket.timeout", defaultValue = "30000", requiresRestart = false)
        @PropertyDescription("The socket timeout in milliseconds. How long the client will wait for data from a connection.")
        public static TimeProperty REQUEST_SOCKET_TIMEOUT = TimeProperty.create(TimeUnit.MILLISECONDS);
    }
}

/*
 * Keeps plan data in step with the social network model and fans each change out in a fixed order.
 * While the service runs it observes the model. On each change it first recomputes plans. It then
 * hands the resulting event to the data pipe, backup session and file activity services, and only
 * after that forwards the raw change to the backup controller. startUp registers the observer, and
 * shutDown sets a flag before deregistering, so a notification that arrives during or after
 * shutdown is dropped.
 */
package com.renrilin.engine.v3;

import com.ixlatra.service.backup.IBackupController;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.Model;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datasession.BackupSessionControllerService;
import com.renrilin.engine.v3.fileactivity.FileActivityService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.util.concurrent.atomic.AtomicBoolean;

@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class PlanNetworkEventProxyService extends AbstractIdleService implements IAuthorizedService, IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(PlanNetworkEventProxyService.class, "V3E::");

    private final IBackupController backupController;
    private final BackupSessionControllerService sessionService;
    private final DataPipeService dataPipeService;
    private final V3PlanNetworkService planNetworkService;
    private final IServiceModel serviceModel;
    private final FileActivityService fileActivityService;
    /**
     * Set once in shutDown and read on every modelChanged call, which may come from the model's
     * own notifying thread, hence the atomic flag rather than a plain field.
     */
    private final AtomicBoolean isShutDown;

    @Inject
    public PlanNetworkEventProxyService(IBackupController backupController,
                                        BackupSessionControllerService sessionService,
                                        DataPipeService dataPipeService,
                                        V3PlanNetworkService planNetworkService,
                                        IServiceModel serviceModel,
                                        FileActivityService fileActivityService) {
        log.debug("Constructed");
        this.backupController = backupController;
        this.sessionService = sessionService;
        this.dataPipeService = dataPipeService;
        this.planNetworkService = planNetworkService;
        this.serviceModel = serviceModel;
        this.fileActivityService = fileActivityService;
        this.isShutDown = new AtomicBoolean(false);
    }

    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();
        // Registration happens only here, so model changes made before startUp runs never reach
        // this service.
        serviceModel.getSocialNetworkModel().addObserver(this);
        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();
        // The flag is raised before removeObserver so that a notification already under way when
        // shutdown begins returns without touching plans or the downstream services.
        this.isShutDown.set(true);
        serviceModel.getSocialNetworkModel().removeObserver(this);
        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @Override
    public void modelChanged(Model model) {
        if (isShutDown.get()) {
            return;
        }

        // Update the plans synchronously before any other services are notified.
        PlanNetworkUpdatedEvent event = planNetworkService.updatePlans();
        // The same event object goes to all three services in this order, and each of them sees
        // plans already rebuilt by updatePlans.
        dataPipeService.onPlanNetworksUpdated(event);
        sessionService.onPlanNetworksUpdated(event);
        fileActivityService.onPlanNetworksUpdated(event);

        // The backup controller is told last, after the dependent services have received the new
        // plan event.
        backupController.modelChanged(model);
    }

}

/*
 * Adapters that let the shared maintenance steps report progress and obey cancellation for a
 * ClientArchiveV1MaintenanceJob. Each class ties one stats counter (verify, step 2, step 3 or step
 * 4) to the job: increment adds one completed unit and asks the job to publish its stats
 * periodically, while check asks the Control, which throws ControlException to stop the work. The
 * step 4 control also accepts a bulk count.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.io.Control;
import com.renrilin.io.ControlException;

public class ClientMaintenanceProgressControls {

    /**
     * Counts blocks completed in the verify stage of the job's stats.
     */
    public static class VerifyBlocksProgressControl implements IBaseArchiveMaintenanceJob.IVerifyBlocksProgressControl {

        private final ClientArchiveV1MaintenanceJob clientArchiveV1MaintenanceJob;
        private final Control control;

        public VerifyBlocksProgressControl(ClientArchiveV1MaintenanceJob clientArchiveV1MaintenanceJob, Control control) {
            this.clientArchiveV1MaintenanceJob = clientArchiveV1MaintenanceJob;
            this.control = control;
        }

        @Override
        public void increment() throws ControlException {
            // The counter is updated on every call, while setStatsPeriodically decides when the
            // stats are published.
            clientArchiveV1MaintenanceJob.getStats().verify().adjustNumCompleted(1);
            clientArchiveV1MaintenanceJob.setStatsPeriodically();
        }

        @Override
        public void check() throws ControlException {
            // Throws ControlException when the job is to stop, so callers should call this between
            // units of work.
            control.check();
        }
    }

    /**
     * Counts progress in step 2 of the job's stats.
     */
    public static class Step2ProgressControl implements IBaseArchiveMaintenanceJob.IStep2ProgressControl {

        private final ClientArchiveV1MaintenanceJob clientArchiveV1MaintenanceJob;
        private final Control control;

        public Step2ProgressControl(ClientArchiveV1MaintenanceJob clientArchiveV1MaintenanceJob, Control control) {
            this.clientArchiveV1MaintenanceJob = clientArchiveV1MaintenanceJob;
            this.control = control;
        }

        @Override
        public void increment() throws ControlException {
            clientArchiveV1MaintenanceJob.getStats().step2().adjustNumCompleted(1);
            clientArchiveV1MaintenanceJob.setStatsPeriodically();
        }

        @Override
        public void check() throws ControlException {
            control.check();
        }
    }

    /**
     * Counts progress in step 3; the constructor sets the same two fields as the others, only in a
     * different order.
     */
    public static class Step3ProgressControl implements IBaseArchiveMaintenanceJob.IStep3ProgressControl {

        private final ClientArchiveV1MaintenanceJob clientArchiveV1MaintenanceJob;
        private final Control control;

        public Step3ProgressControl(ClientArchiveV1MaintenanceJob clientArchiveV1MaintenanceJob, Control control) {
            this.control = control;
            this.clientArchiveV1MaintenanceJob = clientArchiveV1MaintenanceJob;
        }

        @Override
        public void increment() throws ControlException {
            clientArchiveV1MaintenanceJob.getStats().step3().adjustNumCompleted(1);
            clientArchiveV1MaintenanceJob.setStatsPeriodically();
        }

        @Override
        public void check() throws ControlException {
            control.check();
        }

    }

    /**
     * Counts progress in step 4 and also takes counts larger than one.
     */
    public static class Step4ProgressControl implements IBaseArchiveMaintenanceJob.IStep4ProgressControl {

        private final ClientArchiveV1MaintenanceJob clientArchiveV1MaintenanceJob;
        private final Control control;

        public Step4ProgressControl(ClientArchiveV1MaintenanceJob clientArchiveV1MaintenanceJob, Control control) {
            this.clientArchiveV1MaintenanceJob = clientArchiveV1MaintenanceJob;
            this.control = control;
        }

        @Override
        public void increment() throws ControlException {
            clientArchiveV1MaintenanceJob.getStats().step4().adjustNumCompleted(1);
            clientArchiveV1MaintenanceJob.setStatsPeriodically();
        }

        @Override
        public void check() throws ControlException {
            control.check();
        }

        @Override
        public void adjustNumCompleted(long num) {
            clientArchiveV1MaintenanceJob.getStats().step4().adjustNumCompleted(num);
            clientArchiveV1MaintenanceJob.setStatsPeriodically();
        }

    }

}

package com.renrilin.backup.manifest.maintenance

import com.renrilin.io.Control
import com.renrilin.io.ControlException

/**
 * Each control feeds exactly one step counter on the job and hands check() to the wrapped Control,
 * which may throw ControlException to stop the running step.
 */
class ClientMaintenanceProgressControls {

    class VerifyBlocksProgressControl(private val archiveMaintenanceJob: IBaseArchiveMaintenanceJob, private val control: Control) : IBaseArchiveMaintenanceJob.IVerifyBlocksProgressControl {
        /**
         * The counter is adjusted before setStatsPeriodically so any stats written include this
         * item.
         */
        @Throws(ControlException::class)
        override fun increment() {
            // Count the completed item with the maintenance job.
            archiveMaintenanceJob.adjustVerifyNumCompleted(1)
            // Let the job update its stats periodically.
            archiveMaintenanceJob.setStatsPeriodically()
        }

        @Throws(ControlException::class)
        override fun check() = control.check()
    }

    class Step2ProgressControl(private val archiveMaintenanceJob: IBaseArchiveMaintenanceJob, private val control: Control) : IBaseArchiveMaintenanceJob.IStep2ProgressControl {
        @Throws(ControlException::class)
        override fun increment() {
            // Count the completed item with the maintenance job.
            archiveMaintenanceJob.adjustStep2NumCompleted(1)
            // Let the job update its stats periodically.
            archiveMaintenanceJob.setStatsPeriodically()
        }

        @Throws(ControlException::class)
        override fun check() = control.check()

    }

    class Step3ProgressControl(private val archiveMaintenanceJob: IBaseArchiveMaintenanceJob, private val control: Control) : IBaseArchiveMaintenanceJob.IStep3ProgressControl {
        @Throws(ControlException::class)
        override fun increment() {
            // Count the completed item with the maintenance job.
            archiveMaintenanceJob.adjustStep3NumCompleted(1)
            // Let the job update its stats periodically.
            archiveMaintenanceJob.setStatsPeriodically()
        }

        @Throws(ControlException::class)
        override fun check() = control.check()

    }

    class Step4ProgressControl(private val archiveMaintenanceJob: IBaseArchiveMaintenanceJob, private val control: Control) : IBaseArchiveMaintenanceJob.IStep4ProgressControl {
        @Throws(ControlException::class)
        override fun increment() {
            // Count the completed item with the maintenance job.
            archiveMaintenanceJob.adjustStep4NumCompleted(1)
            // Let the job update its stats periodically.
            archiveMaintenanceJob.setStatsPeriodically()
        }

        @Throws(ControlException::class)
        override fun check() = control.check()

        /**
         * Batch form of increment: increment() behaves as adjustNumCompleted(1), and num is added
         * in one call, so passing 0 only triggers the stats update.
         */
        override fun adjustNumCompleted(num: Long) {
            // Count the completed items with the maintenance job.
            archiveMaintenanceJob.adjustStep4NumCompleted(num)
            // Let the job update its stats periodically.
            archiveMaintenanceJob.setStatsPeriodically()
        }

    }
}

/*
 * Declares the maintenance job's progress counters, one for each phase, and the ProgressControl
 * kinds that feed them. The progress controls in ClientMaintenanceProgressControls add one to a
 * counter on each increment and then call setStatsPeriodically. Their check defers to a Control
 * that may throw ControlException to stop the work.
 */
package com.renrilin.backup.manifest.maintenance

import com.renrilin.io.ControlException
import com.renrilin.io.ProgressControl

interface IBaseArchiveMaintenanceJob {

    fun setStatsPeriodically()
    fun adjustVerifyNumCompleted(adjustment: Long)
    fun adjustStep2NumCompleted(adjustment: Long)
    fun adjustStep3NumCompleted(adjustment: Long)
    fun adjustStep4NumCompleted(adjustment: Long)

    /**
     * Progress control updating _verifyNumCompleted.
     */
    interface IVerifyBlocksProgressControl: ProgressControl {
        @Throws(ControlException::class)
        override fun check()
    }

    /**
     * Progress control updating _step2NumCompleted.
     */
    interface IStep2ProgressControl: ProgressControl {
        @Throws(ControlException::class)
        override fun check()
    }

    /**
     * Progress control updating _step3NumCompleted.
     */
    interface IStep3ProgressControl: ProgressControl {
        @Throws(ControlException::class)
        override fun check()
    }

    /**
     * Progress control updating _step4NumCompleted.
     */
    interface IStep4ProgressControl: ProgressControl {
        @Throws(ControlException::class)
        override fun check()
        /**
         * Lets a step-4 caller credit many completed items at once instead of calling increment
         * repeatedly.
         */
        fun adjustNumCompleted(num: Long)
    }

    companion object {
        const val MAINTENANCE_TELEMETRY_HEADER = "Maintenance Telemetry - "
    }
}

/*
 * Takes one finished task's metric map from a completion service, waiting no longer than the
 * configured coarse timeout, and returns it to the caller. A timeout, an interrupt, a task failure
 * or any other throwable is logged and becomes an empty map, so callers never get an exception
 * from this method. Each call uses up one completed task, and results from other tasks stay queued
 * for later calls.
 */
package com.garterel.citrix.xendesktop.collection.pollers

import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo
import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoMetric

import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.TimeUnit

class GeneralPoller {
    
    /**
     * Read once when the poller is built; the !! makes construction throw if the property has no
     * integer value.
     */
    private val COARSEST_GRANULARITY_TIMEOUT_IN_SECONDS = XenDesktopConnectionInfo.getInteger(XenDesktopConstants.COARSEST_GRANULARITY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS)!!.toLong()

    fun pollCompletionService(completionService: ExecutorCompletionService<Map<String, List<ExUnoMetric>>>): Map<String, List<ExUnoMetric>> {
        ExUnoLogger.trace(String.format("Enter ==> pollCompletionService"))
        try {
            // Blocks for up to the timeout waiting for the next completed task, and yields null if
            // none finishes in time.
            val future = completionService.poll(COARSEST_GRANULARITY_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
            if (future != null) {
                // The future is already done here, so get returns at once or throws
                // ExecutionException wrapping the task's failure.
                val result = future.get()
                ExUnoLogger.trace("Leave ==> pollCompletionService")
                return result
            } else {
                ExUnoLogger.error("pollCompletionService returned null or timed out before the PowerShell call to receive metrics finished for some vda or ddc with 'coarsest_granularity_timeout_for_powershell_calls_in_seconds' set to " +
                    COARSEST_GRANULARITY_TIMEOUT_IN_SECONDS)
            }
        } catch (e: InterruptedException) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            ExUnoLogger.error("pollCompletionService interrupted with following exception ${e.message} $sw")
            // Restores the interrupt flag that poll cleared, so code further up the thread can
            // still see the interrupt.
            Thread.currentThread().interrupt()
        } catch (e: ExecutionException) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            ExUnoLogger.error("pollCompletionService caught Execution Exception: + ${e.message} + $sw")
        } catch (t: Throwable) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            t.printStackTrace(pw)
            ExUnoLogger.error("pollGeneralCompletionService interrupted with following throwable ${t.message}")
        }
        ExUnoLogger.trace("Leave ==> pollCompletionService")
        return mapOf()
    }
}

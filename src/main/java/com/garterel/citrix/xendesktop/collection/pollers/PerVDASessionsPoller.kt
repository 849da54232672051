/*
 * Gathers session metric results from a completion service into a fresh map, polling once for each
 * task the caller counted as submitted. Each completed task's map is merged in key by key, and a
 * later result replaces an earlier one under the same key. Timeouts and task failures are logged
 * and leave gaps instead of stopping the collection.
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
import java.util.concurrent.atomic.AtomicInteger

class PerVDASessionsPoller {

    private val TIMEOUT_IN_SECONDS = XenDesktopConnectionInfo.getInteger(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS)!!.toLong()

    fun pollPerVDASessionCompletionService(submissionsCount: AtomicInteger,
                                           completionService: ExecutorCompletionService<Map<String, List<ExUnoMetric>>>
                                          ) : Map<String, List<ExUnoMetric>> {
        // Created on each call, so results never carry over between collections.
        val sessionKeyToMetrics = HashMap<String, List<ExUnoMetric>>()

        // The count is read once, when the range is built; submissions counted after that are not
        // polled for. A count of 4 gives four polls, and a count of 0 gives an empty range and an
        // empty result.
        for (i in 0..submissionsCount.get() - 1) {
            // A timeout or failure skips only that result, and the loop continues; an interrupt ends the loop.
            try {
                val future = completionService.poll(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                if (future != null) {
                    // A task that returns null adds nothing; the ?. lets the loop continue.
                    future.get()?.forEach { (key, metrics) ->
                        sessionKeyToMetrics[key] = metrics
                    }
                } else {
                    ExUnoLogger.error("pollPerVDASessionCompletionService timed out before the PowerShell call to receive session" +
                        " metrics finished for some vda with 'timeout_for_powershell_calls_in_seconds' set to " +
                        TIMEOUT_IN_SECONDS)
                }
            } catch (e: InterruptedException) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                ExUnoLogger.error("pollPerVDASessionCompletionService interrupted with following exception ${e.message} $sw")
                // Sets the interrupt flag again for the caller before the break leaves the
                // remaining results unpolled.
                Thread.currentThread().interrupt()
                break
            } catch (e: ExecutionException) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                ExUnoLogger.error("pollPerVDASessionCompletionService caught Execution Exception: $e $sw")

            } catch (t: Throwable) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                t.printStackTrace(pw)
                ExUnoLogger.error("pollVDASessionCompletionService interrupted with following throwable ${t.message} $sw")
            }
        }
        return sessionKeyToMetrics
    }
}

/*
 * Collects per-machine metric results from a completion service into a map that the caller
 * supplies, keyed by computer. It takes one completed task for each key in that map. Each result's
 * metrics are appended to the list already stored under the same key, and results for keys the map
 * lacks are dropped. Before calling, the caller must submit the tasks and fill the map with one
 * mutable list per machine.
 */
package com.garterel.citrix.xendesktop.collection.pollers

import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo
import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoMetric

import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.TimeUnit

class PerVDAMachinePoller {
    /**
     * Per-poll timeout, read once per instance; a missing property makes construction throw.
     */
    private val TIMEOUT_IN_SECONDS = XenDesktopConnectionInfo.getInteger(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS)!!.toLong()

    fun pollPerVDAMachineCompletionService(computerKeyToMachineMetrics: ConcurrentHashMap<String, MutableList<ExUnoMetric>>,
                                           completionService: ExecutorCompletionService<Map<String, List<ExUnoMetric>>>): Map<String, List<ExUnoMetric>> {
        // The map's size when the loop starts sets the number of polls. Three machines mean three
        // polls, each waiting up to TIMEOUT_IN_SECONDS, so the worst case is three timeouts in a
        // row. An empty map gives an empty range, no polls, and an empty copy.
        for (i in 0..computerKeyToMachineMetrics.size - 1) {
            // A failing or timed-out task uses up its iteration, and the loop moves on; an interrupt ends the loop.
            try {
                val future = completionService.poll(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                if (future != null) {
                    // A null result adds nothing, and the ?. on the lookup ignores a key with no
                    // entry in the map.
                    future.get()?.forEach { (computerKey, machineMetrics) ->
                        computerKeyToMachineMetrics[computerKey]?.addAll(machineMetrics)
                    }
                } else {
                    ExUnoLogger.error("pollPerVDAMachineCompletionService returned null or timed out before the PowerShell call to receive metrics finished for some vda with 'timeout_for_powershell_calls_in_seconds' set to " +
                        TIMEOUT_IN_SECONDS)
                }
            } catch (e: InterruptedException) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                ExUnoLogger.error("pollPerVDAMachineCompletionService interrupted with following exception $sw")
                Thread.currentThread().interrupt()
                break
            } catch (e: ExecutionException) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                ExUnoLogger.error("pollPerVDAMachineCompletionService caught Execution Exception: ${e.message}  $sw", e)
            } catch (t: Throwable) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                t.printStackTrace(pw)
                ExUnoLogger.error("pollPerVDAMachineCompletionService interrupted with following throwable ${t.message} $sw")
            }
        }
        // The copy holds the same list objects as the input map, so later changes to those lists
        // show up in both.
        return HashMap<String, MutableList<ExUnoMetric>>(computerKeyToMachineMetrics)
    }
}

/*
 * Coordinates the remote PowerShell collection for site properties, Windows events, session
 * latency and machine metrics. Machine lists are filtered once, when the helper is built, and
 * every collection reuses them. Latency and machine collection submit one task per VDA to a fixed
 * thread pool, each task receiving this helper. A poller then gathers the results from a
 * completion service, and the pool is shut down once polling returns. Each optional collection is
 * gated by a boolean setting and returns an empty map when that setting is off.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo
import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.collection.callables.PerVDAMachineCallable
import com.garterel.citrix.xendesktop.collection.pollers.PerVDAMachinePoller
import com.garterel.citrix.xendesktop.collection.pollers.PerVDASessionsPoller
import com.garterel.citrix.xendesktop.dataRetrieval.WinRmCaller
import com.garterel.citrix.xendesktop.dataRetrieval.callables.PerVDASessionCallable
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.exuno.common.ExUnoTimer
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoMetric
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class WinRmCallerHelper(private val winRmCaller: WinRmCaller,
                        private val vdaMachines: HashMap<String, Machine>,
                        private val ddcMachines: HashMap<String, Machine>)
{
    /**
     * These filtered lists are built once at construction, so any change to the source maps made
     * afterwards is not reflected in them.
     */
    val listFilters = ListFilters(vdaMachines, ddcMachines)

    val windowsVdaMachinesStrings = listFilters.filterWindowsVdaMachinesString()

    val windowsVdaAndDdcMachinesStrings = listFilters.filterWindowsVdaAndDdcMachinesStrings()

    val windowsVdaMachinesMaps = listFilters.filterWindowsVdaMachinesMaps()

    fun performPsSitePropCollection(): Map<String, List<ExUnoMetric>> {
        return SiteDatabaseHelper(winRmCaller).getSiteDatabaseProperties()
    }

    fun performPsWinEventsCollection(): Map<String, List<HashMap<String, String>>> {
        // The `!!` throws a NullPointerException if the setting has no value, so the setting must
        // be present before this method is called.
        if (!XenDesktopConnectionInfo.getBoolean(XenDesktopConstants.RETRIEVE_WINDOWS_EVENTS)!!)
            return emptyMap()

        ExUnoTimer.captureTime("Windows Events via PowerShell")

        ExUnoLogger.debug("Attempting to retrieve Windows Event Log events from Windows VDAs and DDCs.")

        // Events are requested from both VDAs and DDCs, unlike the latency and machine
        // collections, which target only VDAs.
        val result = WindowsEventHelper.getWinEvents(winRmCaller, windowsVdaAndDdcMachinesStrings).toMap()

        ExUnoTimer.logSecondsSince("Windows Events via PowerShell")
        return result
    }

    fun performPsLatencyCollection(): Map<String, List<ExUnoMetric>> {
        if(!XenDesktopConnectionInfo.getBoolean(XenDesktopConstants.GET_SESSION_LATENCY)!!) {
            ExUnoLogger.debug("Not retrieving Session Latency metrics.")
            return emptyMap()
        }

        ExUnoTimer.captureTime("Session Latency metrics via PowerShell")
        // The count tells the poller how many results to wait for. For example, three VDA strings
        // produce three submissions and three results to take.
        val submissionsCount = AtomicInteger(0)
        // The pool size comes from the same setting as the OData calls.
        // Executors.newFixedThreadPool throws IllegalArgumentException if the size is zero or
        // less.
        val perVDASessionExecutor = Executors.newFixedThreadPool(XenDesktopConnectionInfo.getInteger(XenDesktopConstants.ODATA_CALL_THREAD_POOL_SIZE)!!)
        val perVDASessionCompletionService = ExecutorCompletionService<Map<String, List<ExUnoMetric>>>(perVDASessionExecutor)

        windowsVdaMachinesStrings.forEach { vdaString ->
            submissionsCount.getAndIncrement()
            perVDASessionCompletionService.submit(PerVDASessionCallable(this, vdaString))
        }

        val perVDASessionsPoller = PerVDASessionsPoller()
        val fulfilledSessionMetrics = perVDASessionsPoller.pollPerVDASessionCompletionService(submissionsCount, perVDASessionCompletionService)
        ExUnoTimer.logSecondsSince("Session Latency metrics via PowerShell")
        // This runs only after polling has returned, and shutdownNow interrupts any tasks that are
        // still running.
        perVDASessionExecutor.shutdownNow()
        return fulfilledSessionMetrics
    }

    fun performPsMachineCollection(): Map<String, List<ExUnoMetric>> {
        if(!XenDesktopConnectionInfo.getBoolean(XenDesktopConstants.GET_VDA_MACHINE_METRICS_REMOTELY)!!) {
            ExUnoLogger.debug("Not retrieving VDA Machine metrics.")
            return emptyMap()
        }

        // A ConcurrentHashMap is used and given an empty list for each machine key before
        // submission, so the poller has a slot for every machine to fill.
        val computerKeyToMachineMetrics = ConcurrentHashMap<String, MutableList<ExUnoMetric>>()

        ExUnoTimer.captureTime("Machine Metrics via PowerShell")

        // This pool is separate from the latency pool and is sized from the same setting.
        val perVDAMachineExecutor = Executors.newFixedThreadPool(XenDesktopConnectionInfo.getInteger(XenDesktopConstants.ODATA_CALL_THREAD_POOL_SIZE)!!)
        val perVDAMachineCompletionService = ExecutorCompletionService<Map<String, List<ExUnoMetric>>>(perVDAMachineExecutor)

        windowsVdaMachinesMaps.forEach { windowsVdaMachine ->
            computerKeyToMachineMetrics[windowsVdaMachine.key] = mutableListOf()
            perVDAMachineCompletionService.submit(PerVDAMachineCallable(this, windowsVdaMachine.key, windowsVdaMachine.value))
        }

        val perVDAMachinePoller = PerVDAMachinePoller()
        val machineMetrics = perVDAMachinePoller.pollPerVDAMachineCompletionService(computerKeyToMachineMetrics, perVDAMachineCompletionService)
        ExUnoTimer.logSecondsSince("Machine Metrics via PowerShell")

        perVDAMachineExecutor.shutdownNow()
        // The concurrent map returned by the poller is copied into a read-only map.
        return machineMetrics.toMap()
    }

    /**
     * A RuntimeException from the remote call becomes an empty map after a debug log, so a single
     * unreachable VDA yields no data instead of failing the whole collection. Other exception
     * types still propagate.
     */
    fun safelyCallWinRmCaller(command: String, sortOn: String, vda: String): Map<String, Map<String, String>> {
        return try {
            winRmCaller.call(command, sortOn, vda)
        } catch (e: RuntimeException) {
            ExUnoLogger.debug("Encountered a RuntimeException when retrieving sessions from $vda.", e)
            mapOf()
        }
    }
}

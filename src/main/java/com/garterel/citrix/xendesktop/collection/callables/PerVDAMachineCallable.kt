package com.garterel.citrix.xendesktop.collection.callables

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.resources.VDAMachineDefinition
import com.garterel.citrix.xendesktop.helpers.WinRmCallerHelper
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoMetric
import java.util.concurrent.Callable

/**
 * The class that calls the power shell commands to receive VDA Metrics.
 *
 * @param winRmCallerHelper gives us the ability to make API calls through WinRm
 * @param vdaKey string zone value of the vda
 * @param vda to retrieve metrics from
 */
class PerVDAMachineCallable(private val winRmCallerHelper: WinRmCallerHelper,
                            private val vdaKey: String, private val vda: Machine):
        Callable<Map<String, List<ExUnoMetric>>> {

    /**
     * The call method used by Future to call the endpoints to collect metrics.
     *
     * @return a map of the vda key & List of ExUnoMetrics
     */
    override fun call(): Map<String, List<ExUnoMetric>> {

        // The entry is keyed by vdaKey, not by vda.dnsName. dnsName is only used to address the
        // PowerShell queries.
        val machineToResult = mutableMapOf<String, List<ExUnoMetric>>()
        // The three queries run one after another. If any of them throws, the metrics already
        // gathered by the others are dropped along with it.
        try{

            // retrieve metrics off the system computer
            val computerSystemMetrics = this.getComputerSystemMetrics(vda)

            // retrieve metrics off the physical disk
            val physicalDiskMetrics = this.getPhysicalDiskMetrics(vda)

            // retrieve metrics off the logical disk
            val logicalDiskMetrics = this.getLogicalDiskMetrics(vda)


            // add the metrics to the map
            val flattenedList = listOf(computerSystemMetrics, physicalDiskMetrics, logicalDiskMetrics).flatten()
            ExUnoLogger.trace("Got a flattened list of machine metrics from ${vda.dnsName} and it is: $$flattenedList")
            // The key is set even when all three results are empty, so callers see an empty list
            // rather than a missing entry.
            machineToResult[vdaKey] = flattenedList
        }catch( ex: Throwable){
            ExUnoLogger.error("An exception was caught in PerVDAMachineCallable-- returning an empty map  ${ex.message}")
            return mapOf()
        }

        return machineToResult
    }

    //region privateCallMethods

    /**
     * method used to request a power shell call to receive metrics from the logical disk
     * for the parsed VDA computer information.
     *
     * @param vda to retrieve metrics from
     * @return a list of exuno metrics
     */
    private fun getLogicalDiskMetrics(vda: Machine): List<ExUnoMetric> {
        // call the logical disk endpoint
        val logicalDiskResult = winRmCallerHelper.safelyCallWinRmCaller(
                XenDesktopConstants.POWERSHELL_ENDPOINTS.Win32_LogicalDisk.toString(),
                XenDesktopConstants.NAME, vda.dnsName)

        return getMetricsFromResult(logicalDiskResult, XenDesktopConstants.LOGICAL_METRIC_ARRAY)
    }

    /**
     * method called to receive metrics about a system from the computers name.
     *
     * @param vda contains the dns name to retrieve metrics from.
     * @return a list of exuno metrics
     */
    private fun getComputerSystemMetrics(vda: Machine): List<ExUnoMetric>{

        // call the power shell endpoint with the vdas name
        val systemComputerResult = winRmCallerHelper.safelyCallWinRmCaller(XenDesktopConstants.POWERSHELL_ENDPOINTS.Win32_ComputerSystem.toString(),
                XenDesktopConstants.NAME, vda.dnsName)

        // The three query methods differ only in the endpoint they call and the metric name array
        // checked against its result.
        return getMetricsFromResult(systemComputerResult, XenDesktopConstants.MACHINE_METRIC_ARRAY)
    }

    /**
     * method called to retrieve metrics from the physical disk.
     *
     * @param vda contains the name of the computer
     * @return a list of exuno metrics
     */
    private fun getPhysicalDiskMetrics(vda: Machine): List<ExUnoMetric> {

        // call the physical disk endpoint
        val physicalDiskResult = winRmCallerHelper.safelyCallWinRmCaller(XenDesktopConstants.POWERSHELL_ENDPOINTS.Win32_PerfFormattedData_PerfDisk_PhysicalDisk.toString(),
                XenDesktopConstants.NAME, vda.dnsName)

        return getMetricsFromResult(physicalDiskResult, XenDesktopConstants.PERFORMANCE_METRIC_ARRAY)
    }

    /**
     * method used to retrieve metrics from the power shell result
     *
     * @param result from power shell command: map of key=string value=map
     * @param metricTypes the list of metric types
     * @return a list of exuno metrics
     */
    private fun getMetricsFromResult(result: Map<String, Map<String,String>>, metricTypes: Array<String>): List<ExUnoMetric> {

        val metrics = mutableListOf<ExUnoMetric>()
        // Every inner map of the result is scanned against every metric name. A result with two
        // entries can therefore yield two metrics with the same name.
        result.values.forEach{ it ->
            metricTypes.forEach{ metricName ->
                // metrics missing from the result are skipped
                val metric: ExUnoMetric = VDAMachineDefinition.DEFINITION.toMetric(metricName, it[metricName] ?: return@forEach)
                // The return@forEach above ends only the current name's step, so the next name is
                // still tried.
                metrics.add(metric)
            }
        }
        // An empty result, or one with no matching names, gives an empty list rather than an
        // error.
        return metrics
    }
    //endregion
}

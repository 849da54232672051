package com.garterel.citrix.xendesktop.dataRetrieval.callables

import com.garterel.citrix.xendesktop.XenDesktopConstants.LATENCY_METRIC_ARRAY
import com.garterel.citrix.xendesktop.XenDesktopConstants.NAME
import com.garterel.citrix.xendesktop.XenDesktopConstants.POWERSHELL_ENDPOINTS
import com.garterel.citrix.xendesktop.XenDesktopConstants.ROUNDTRIP_TIME
import com.garterel.citrix.xendesktop.XenDesktopConstants.SESSION_ID
import com.garterel.citrix.xendesktop.XenDesktopConstants.SESSION_KEY
import com.garterel.citrix.xendesktop.XenDesktopConstants.STATION_NAME
import com.garterel.citrix.xendesktop.definitions.resources.SessionDefinition
import com.garterel.citrix.xendesktop.helpers.WinRmCallerHelper
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoMetric
import java.util.concurrent.Callable

/**
 * Callable for collecting PerVDA session metrics.
 */
class PerVDASessionCallable(private val winRmCallerHelper: WinRmCallerHelper, private val vda: String) : Callable<Map<String, List<ExUnoMetric>>> {

    override fun call(): Map<String, List<ExUnoMetric>> {
        val sessionKeyToMetrics: MutableMap<String, MutableList<ExUnoMetric>> = mutableMapOf()
        try {
            // First (1) get latency data from PowerShell
            val latencyResults = winRmCallerHelper.safelyCallWinRmCaller(POWERSHELL_ENDPOINTS.Win32_PerfFormattedData_CitrixICA_ICASession.toString(), NAME, vda)
            // Without latency rows nothing else is queried, so round-trip metrics are skipped as
            // well.
            if (latencyResults.isEmpty()) return mutableMapOf()

            // Session records keyed by station name
            val sessionKeyResults = winRmCallerHelper.safelyCallWinRmCaller(POWERSHELL_ENDPOINTS.Citrix_Sessions.toString(), STATION_NAME, vda)

            // Now loop through the data and extract the metrics required by the definition out into a new list
            latencyResults.forEach {
                val name = it.key
                val values = it.value

                // Determine the SessionKey by relating the name to STATION_NAME then retrieving the SESSION_KEY field from sessionKeyResults
                val sessionKey = sessionKeyResults[nameToStationName(name)]?.get(SESSION_KEY)?.trim() ?: return@forEach

                // Have a valid SESSION_KEY, so get the metrics and append
                val list = mutableListOf<ExUnoMetric>()
                // Only metrics present in this row are added, in the order of
                // LATENCY_METRIC_ARRAY.
                LATENCY_METRIC_ARRAY.filter { metric -> values.containsKey(metric) }.forEach { metric ->
                    val value = values[metric]
                    // Float metrics are parsed from text, and a non-numeric value throws.
                    if (SessionDefinition.DEFINITION.getMetricDefinition(metric).dataType.isFloat) {
                        list += SessionDefinition.DEFINITION.toMetric(metric, value!!.toFloat())
                    } else {
                        list += SessionDefinition.DEFINITION.toMetric(metric, value!!)
                    }
                }
                // If two latency rows resolve to the same session key, the later row's list
                // replaces the earlier one.
                sessionKeyToMetrics[sessionKey] = list
            }

            // Next (2) get round trip data from PowerShell and add it to the list
            val euemResults = winRmCallerHelper.safelyCallWinRmCaller(POWERSHELL_ENDPOINTS.citrix_euem_RoundTrip.toString(), SESSION_ID, vda)

            // Match up Session ID and create a Roundtrip Metric and add
            euemResults.forEach {
                val euemSessionId = it.key
                val values = it.value

                // Determine the SessionKey by relating the data euemSessionId to SESSION_ID then retrieving the SESSION_KEY field from sessionKeyResults
                val sessionKey = sessionKeyResults.values.firstOrNull { record -> record[SESSION_ID] == euemSessionId }?.get(SESSION_KEY)?.trim() ?: return@forEach

                //  Append the metric
                val metric = SessionDefinition.DEFINITION.toMetric(ROUNDTRIP_TIME, values[ROUNDTRIP_TIME]?.toFloat() ?: return@forEach)
                // A session with round-trip data but no latency row still gets an entry holding
                // just this metric.
                val existingList = sessionKeyToMetrics[sessionKey]
                if(existingList != null)
                    existingList += metric
                else
                    sessionKeyToMetrics[sessionKey] = mutableListOf(metric)
            }

            return sessionKeyToMetrics
        } catch (e: Throwable) {
            // Any throwable, such as a NumberFormatException from toFloat, discards everything
            // gathered so far, so the caller gets an empty map rather than partial results.
            ExUnoLogger.error("An exception was caught in PerVDASessionCallable--returning an empty map", e)
        }
        return mapOf()
    }

    /**
     * Names without "(", ")" and "ICA-CGP" pass through unchanged. For example, "ICA-CGP 5 (x)"
     * becomes "ICA-CGP#5".
     */
    private fun nameToStationName(name: String) : String {
        if(!name.contains("(") || !name.contains(")") || !name.contains("ICA-CGP"))
            return name

        // Drop everything from the first "(" on and turn "ICA-CGP " into ICA-CGP#
        val parsedName = name.substring(0, name.indexOf("(")).trim().replace("ICA-CGP ", "ICA-CGP#")

        ExUnoLogger.debug("Name: $name => $parsedName")
        return parsedName
    }
}

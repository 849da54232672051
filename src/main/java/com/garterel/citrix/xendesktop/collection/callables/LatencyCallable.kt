package com.garterel.citrix.xendesktop.collection.callables

import com.garterel.citrix.xendesktop.helpers.WinRmCallerHelper
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoMetric
import java.util.concurrent.Callable

/**
 * Class to run "LatencyCollection" Callable task(s)
 *
 * @param winRmCallerHelper responsible for calling longest-running Powershell collections
 */
class LatencyCallable(private val winRmCallerHelper: WinRmCallerHelper): Callable<Map<String, List<ExUnoMetric>>> {

    /**
     * Method called to collect & parse long-running latency data task.
     *
     * @return an empty map if an exception is encountered, returns the
     * map produced by the collection task otherwise
     */
    override fun call(): Map<String, List<ExUnoMetric>>? {
        // Throwable is caught, so Errors are trapped too. A failed collection never reaches
        // Future.get() as an ExecutionException.
        try {
            // call helper and capture latency related metrics
            return winRmCallerHelper.performPsLatencyCollection()

        } catch (ex: Throwable){
            ExUnoLogger.error("An exception was caught in LatencyCallable-- returning an empty map")
        }
        // This line is reached only after a failure. The fallback is an empty map, not null.
        return mapOf()
    }
}

package com.garterel.citrix.xendesktop.collection.callables

import com.garterel.citrix.xendesktop.helpers.WinRmCallerHelper
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoMetric
import java.util.concurrent.Callable

/**
 * Class to run "SitePropCollection" Callable task(s)
 *
 * @param winRmCallerHelper responsible for calling longest-running Powershell collections
 */
class SitePropCallable(private val winRmCallerHelper: WinRmCallerHelper): Callable<Map<String, List<ExUnoMetric>>> {

    /**
     * Method called to collect & parse long-running SitePropCollection data task.
     *
     * @return an empty map if an exception is encountered, returns the
     * map produced by the collection task otherwise
     */
    override fun call(): Map<String, List<ExUnoMetric>>? {
        // Throwable, Errors included, is caught here, so the task completes normally for whoever
        // calls Future.get().
        try {
            // call helper and capture site property metrics
            return winRmCallerHelper.performPsSitePropCollection()

        }catch(ex: Throwable){
            ExUnoLogger.error("An exception was caught in SitePropCallable-- returning an empty map", ex)
        }

        // This is the fallback after a failure: an empty map, not null.
        return mapOf()
    }
}

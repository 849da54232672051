package com.garterel.citrix.xendesktop.collection.callables

import com.garterel.citrix.xendesktop.helpers.WinRmCallerHelper
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoMetric
import java.util.concurrent.Callable

/**
 * Class to run "MachineCollection" Callable task(s)
 *
 * @param winRmCallerHelper responsible for calling longest-running Powershell collections
 */
class MachineCallable(private val winRmCallerHelper: WinRmCallerHelper) :
        Callable<Map<String, List<ExUnoMetric>>> {

    /**
     * Method called to collect & parse long-running machine data task.
     *
     * @return an empty map if an exception is encountered, returns the
     * map produced by the collection task otherwise
     */
    override fun call(): Map<String, List<ExUnoMetric>>? {
        // Catching Throwable also traps Errors, so whoever waits on this task gets a map instead
        // of an ExecutionException.
        try {
            // call helper and capture machine metrics
            return winRmCallerHelper.performPsMachineCollection()

        }catch(ex: Throwable){
            ExUnoLogger.error("An exception was caught in MachineCallable-- returning an empty map")
        }

        // This line is reached only after a failure. Callers get an empty map here rather than
        // null.
        return mapOf()
    }
}

package com.garterel.citrix.xendesktop.collection.callables

import com.garterel.citrix.xendesktop.helpers.WinRmCallerHelper
import com.garterel.exuno.logging.ExUnoLogger
import java.util.concurrent.Callable

/**
 * Class to run "WindowsEventsCollection" Callable task(s)
 *
 * @param winRmCallerHelper responsible for calling longest-running Powershell collections
 */
class WindowsEventsCallable(private val winRmCallerHelper: WinRmCallerHelper):
        Callable<Map<String, List<HashMap<String, String>>>> {

    /**
     * method called to collection and parses windows event data.
     *
     * @return an empty map if an exception is encountered, returns the
     * map produced by the collection task otherwise
     */
    override fun call(): Map<String, List<HashMap<String, String>>>? {
        // Any Throwable is logged here. The task then completes with the empty map below.
        try {
            // call helper and capture win event results
            return winRmCallerHelper.performPsWinEventsCollection()

        } catch(ex: Throwable){
            ExUnoLogger.error("An exception was caught in WindowsEventsCallable-- returning an empty map", ex)
        }
        // An empty HashMap is returned only after a failure. The success path returns the helper's
        // map directly.
        return HashMap()
    }
}

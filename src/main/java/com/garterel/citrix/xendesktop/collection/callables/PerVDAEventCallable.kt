package com.garterel.citrix.xendesktop.collection.callables

import com.garterel.citrix.xendesktop.dataRetrieval.WinRmCaller
import com.garterel.exuno.logging.ExUnoLogger
import java.util.concurrent.Callable

/**
 * Class to run "PerVDAEventCollection" Callable task(s)
 *
 * @param winRmCaller used to directly call the power shell collections
 * @param argsBeforeCompName the string before the computer name to complete the command
 * @param computerName the value to insert into the command
 * @param argsAfterCompName the string after the computer name to complete the command
 */
class PerVDAEventCallable(private val winRmCaller: WinRmCaller,
                          private val argsBeforeCompName: String,
                          private val computerName: String,
                          private val argsAfterCompName: String):
        Callable<Map<String, List<HashMap<String, String>>>> {

    /**
     * the method called to collect & parse the event data.
     *
     * @return a list of map-values to be used to parse individual events
     */
    override fun call(): Map<String, List<HashMap<String, String>>> {

        // Results are keyed by computerName, so the map holds at most one entry.
        val machineToResult = mutableMapOf<String, List<HashMap<String, String>>>()
        // No separator is added between the three parts: "a" + "vda1" + "b" gives "avda1b". The
        // argument strings must carry their own spacing.
        try{
            // parse complete power shell command
            val psCommand = argsBeforeCompName + computerName + argsAfterCompName

            // make the API call
            val resultingList = winRmCaller.winEventCall(psCommand, computerName)

            // put data into map to return
            machineToResult[computerName] = resultingList

        } catch(ex: Throwable){
            ExUnoLogger.error("An exception was caught in PerVDAEventCallable-- returning an empty map")
            // Any failure, including while building the command, yields an empty map. It never
            // yields a computerName key with a partial list.
            return mapOf()
        }

        return machineToResult
    }


}

/*
 * Merges Windows event records, each a string-to-string map, from a completion service into a map
 * that the caller supplies, keyed by computer name. It polls twice for each entry in that map and
 * appends each result's events to the list already under the same key. It then returns the same
 * map instance it was given, now filled. Results for keys the map lacks are dropped, so the caller
 * must create a mutable list for each computer beforehand.
 */
package com.garterel.citrix.xendesktop.collection.pollers

import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo
import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.exuno.logging.ExUnoLogger

import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.TimeUnit

class PerVDAWindowsEventsPoller {
    private val TIMEOUT_IN_SECONDS = XenDesktopConnectionInfo.getInteger(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS)!!.toLong()

    fun pollPerVDAWindowsEventsCompletionService(computerNameToListOfEventMaps: ConcurrentHashMap<String, MutableList<HashMap<String, String>>>,
                                                 completionService: ExecutorCompletionService<Map<String, List<HashMap<String, String>>>>)
    : ConcurrentHashMap<String, MutableList<HashMap<String, String>>> {
        // Two polls per entry: with 5 computers the loop runs over 0..9, which is ten polls, each
        // waiting up to TIMEOUT_IN_SECONDS. A timeout or a failure uses up one of those polls, and
        // the loop goes on.
        for (i in 0..(computerNameToListOfEventMaps.size * 2 - 1)) {
            try {
                val future = completionService.poll(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                if (future != null) {
                    val result = future.get()
                    result.forEach { (computerKey, eventArray) ->
                        computerNameToListOfEventMaps[computerKey]?.addAll(eventArray)
                    }
                } else {
                    ExUnoLogger.error("pollPerVDAWindowsEventsCompletionService returned null or timed out before the PowerShell call to" +
                        " receive metrics finished for some vda with 'timeout_for_powershell_calls_in_seconds' set to $TIMEOUT_IN_SECONDS")
                }
            } catch (e: InterruptedException) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                ExUnoLogger.error("pollPerVDAWindowsEventsCompletionService interrupted with following exception ${e.message} $sw")
                // Keeps the interrupt visible to the caller; the break then returns whatever has
                // been merged so far.
                Thread.currentThread().interrupt()
                break
            } catch (e: ExecutionException) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                ExUnoLogger.error("pollPerVDAWindowsEventsCompletionService caught Execution Exception: ${e.message} $sw", e)
            } catch (t: Throwable) {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                t.printStackTrace(pw)
                ExUnoLogger.error("pollPerVDAWindowsEventsCompletionService interrupted with following throwable ${t.message} $sw")
            }
        }
        // No copy is made: the caller gets back its own map, changed in place.
        return computerNameToListOfEventMaps
    }
}

/*
 * Takes one completed Windows-events result from a completion service within the configured coarse
 * timeout and returns it as a HashMap of computer key to event maps. Every failure path ends in an
 * empty HashMap instead of an exception, and is logged; this covers a timeout, an interrupt, a
 * task exception or any other throwable. One call uses up at most one completed task.
 */
package com.garterel.citrix.xendesktop.collection.pollers

import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo
import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.exuno.logging.ExUnoLogger

import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.TimeUnit

class WindowsEventsPoller {
    /**
     * Reads the same coarse-granularity property as GeneralPoller; the !! makes construction throw
     * when the property is unset.
     */
    private val COARSEST_GRANULARITY_TIMEOUT_IN_SECONDS = XenDesktopConnectionInfo.getInteger(XenDesktopConstants.COARSEST_GRANULARITY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS)!!.toLong()

    fun pollWindowsEventsCompletionService(completionService: ExecutorCompletionService<Map<String, List<HashMap<String, String>>>>): HashMap<String, List<HashMap<String, String>>> {
        ExUnoLogger.trace(String.format("Enter ==> pollWindowsEventsCompletionService"))

        try {
            // Returns null once the timeout passes with no finished task, which leads to the error
            // log and an empty result.
            val future = completionService.poll(COARSEST_GRANULARITY_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
            if (future != null) {
                val result = future.get()
                ExUnoLogger.trace("Leave ==> pollWindowsEventsCompletionService")
                // The HashMap copy gives callers a mutable top-level map; the event lists and maps
                // inside it are the same objects the task produced.
                return HashMap<String, List<HashMap<String, String>>>(result)
            }
            else {
                ExUnoLogger.error("pollWindowsEventsCompletionService returned null or timed out before the PowerShell call to " +
                        "receive metrics finished for some vda or ddc with 'coarsest_granularity_timeout_for_powershell_calls_in_seconds' set to " +
                        COARSEST_GRANULARITY_TIMEOUT_IN_SECONDS)
            }
        } catch (e: InterruptedException) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            ExUnoLogger.error("pollWindowsEventsCompletionService interrupted with following exception ${e.message} $sw")
            Thread.currentThread().interrupt()
        } catch (e: ExecutionException) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            ExUnoLogger.error("pollWindowsEventsCompletionService caught Execution Exception: ${e.message} $sw")
        } catch (t: Throwable) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            t.printStackTrace(pw)
            ExUnoLogger.error("pollWindowsEventsCompletionService interrupted with following throwable ${t.message} $sw")
        }
        ExUnoLogger.trace("Leave ==> pollWindowsEventsCompletionService")
        return hashMapOf()
    }
}

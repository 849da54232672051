/*
 * Reads the site's configuration database connection for the delivery controller through a
 * PowerShell command run over WinRM. It turns the Server and InitialCatalog values into site
 * metrics, grouped under the controller name. The call is timed, and a failed call produces an
 * empty metric list rather than an error.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo
import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.dataRetrieval.WinRmCaller
import com.garterel.citrix.xendesktop.definitions.resources.SiteDefinition
import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.common.ExUnoTimer
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoMetric

class SiteDatabaseHelper(private val winRmCaller: WinRmCaller) {
    /**
     * Read once at construction; the !! throws a NullPointerException if the connection info has
     * no delivery controller entry.
     */
    private val deliveryController = XenDesktopConnectionInfo.getString(XenDesktopConstants.CONNECTION_POINT_DELIVERY_CONTROLLER_KEY)!!

    fun getSiteDatabaseProperties() : Map<String, List<ExUnoMetric>> {
        val timerMessage = "Site Database Properties via PowerShell"
        // captureTime and logSecondsSince must use the same message to pair the start and end of
        // the timing.
        ExUnoTimer.captureTime(timerMessage)

        val results = safelyGetDatabaseProperties()
        // Only properties the call returned become metrics, in PROPERTY_ARRAY order. A failed call
        // still yields an empty list under the delivery controller.
        val list = PROPERTY_ARRAY
                .filterNot { results[it] == null }
                .map { SiteDefinition.DEFINITION.toMetric(it, results[it]!!) }

        val hm = hashMapOf<String, List<ExUnoMetric>>()
        hm[deliveryController] = list

        ExUnoTimer.logSecondsSince(timerMessage)

        return hm
    }

    /**
     * Only ExUnoException is caught and logged at debug level. Any other exception from the call
     * propagates to getSiteDatabaseProperties.
     */
    private fun safelyGetDatabaseProperties() : Map<String, String> {
        try {
            // The snap-in is added in the same command string so the cmdlet is available when it
            // runs.
            return winRmCaller.call("add-pssnapin Citrix.Configuration.Admin.V2; Get-ConfigDBConnection -AdminAddress $deliveryController")
        } catch (exUnoException: ExUnoException) {
            ExUnoLogger.debug("Encountered an ExUnoException when retrieving database properties from $deliveryController.", exUnoException)
        }
        return emptyMap()
    }

    companion object {
        val SERVER = "Server"
        val INITIAL_CATALOG = "InitialCatalog"

        /**
         * The order of this array sets the order of the metrics in the returned list.
         */
        private val PROPERTY_ARRAY : Array<String> = arrayOf(SERVER, INITIAL_CATALOG)
    }
}

/*
 * Runs the connection test in stages and records each one in a single ExUnoTestConnectionResult.
 * The first stage is four critical checks that the delivery controller and the OData username,
 * password and domain are present in XenDesktopConnectionInfo. Next comes an OData connection
 * attempt, and then a PowerShell echo over WinRM. Later stages run only after earlier ones pass,
 * and the PowerShell stage also needs WinRmCaller.retrieveMetricsViaPowerShell() to be true. Every
 * setting comes from XenDesktopConnectionInfo, which the caller must have set first.
 */
package com.garterel.citrix.xendesktop

import com.garterel.citrix.xendesktop.dataRetrieval.ODataCaller
import com.garterel.citrix.xendesktop.dataRetrieval.WinRmCaller
import com.garterel.citrix.xendesktop.helpers.ResourceInformationHelper
import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoTestConnectionResult
import com.garterel.exuno.result.ITestConnectionResult

import java.io.PrintWriter
import java.io.StringWriter

object XenDesktopTester {
    /**
     * These type keys and labels are shared with
     * XenDesktopDataCollector.describeTestConnectionResult, so the results reported here line up
     * with the declared test definitions.
     */
    val ODATA_CONNECTION_TYPE = "odata_connection"
    val ODATA_CONNECTION_LABEL = "Connecting to OData API"
    val POWERSHELL_CONNECTION_TYPE = "powershell_connection"
    val POWERSHELL_CONNECTION_LABEL = "Connection via PowerShell"

    /**
     * Run the connection tests that tell whether the collector will be successful in its data collection.
     *
     * @return ITestConnectionResult containing the result of each test.
     */
    fun test(): ITestConnectionResult {
        ExUnoLogger.debug("Entered XenDesktopDataCollector.testConnection().")

        val result = ExUnoTestConnectionResult()
        // Read apart from the hasValue check below, and both must pass before any connection is
        // tried, because the null test guards the branch further down.
        val deliveryController =
            XenDesktopConnectionInfo.getString(XenDesktopConstants.CONNECTION_POINT_DELIVERY_CONTROLLER_KEY)

        // Each presence check is critical. For example, if the domain is missing, failed() is true
        // at the branch below and the returned result holds only these four entries.
        result.addCriticalResult(
            XenDesktopConstants.CONNECTION_POINT_DELIVERY_CONTROLLER_KEY,
            ResourceInformationHelper.prettifySnakeCasedString(XenDesktopConstants.CONNECTION_POINT_DELIVERY_CONTROLLER_KEY),
            XenDesktopConnectionInfo.hasValue(XenDesktopConstants.CONNECTION_POINT_DELIVERY_CONTROLLER_KEY),
            "Testing connectionInfo has CONNECTION_POINT_DELIVERY_CONTROLLER_KEY"
        )

        result.addCriticalResult(
            XenDesktopConstants.ODATA_USERNAME_CREDENTIAL_KEY,
            ResourceInformationHelper.prettifySnakeCasedString(XenDesktopConstants.ODATA_USERNAME_CREDENTIAL_KEY),
            XenDesktopConnectionInfo.hasValue(XenDesktopConstants.ODATA_USERNAME_CREDENTIAL_KEY),
            "Testing connectionInfo has ODATA_USERNAME_CREDENTIAL_KEY"
        )

        result.addCriticalResult(
            XenDesktopConstants.ODATA_PASSWORD_CREDENTIAL_KEY,
            ResourceInformationHelper.prettifySnakeCasedString(XenDesktopConstants.ODATA_PASSWORD_CREDENTIAL_KEY),
            XenDesktopConnectionInfo.hasValue(XenDesktopConstants.ODATA_PASSWORD_CREDENTIAL_KEY),
            "Testing connectionInfo has  ODATA_PASSWORD_CREDENTIAL_KEY"
        )

        result.addCriticalResult(
            XenDesktopConstants.ODATA_DOMAIN_CREDENTIAL_KEY,
            ResourceInformationHelper.prettifySnakeCasedString(XenDesktopConstants.ODATA_DOMAIN_CREDENTIAL_KEY),
            XenDesktopConnectionInfo.hasValue(XenDesktopConstants.ODATA_DOMAIN_CREDENTIAL_KEY),
            "Testing connectionInfo has ODATA_DOMAIN_CREDENTIAL_KEY"
        )

        // When any presence check fails, no network call is made and only an error is logged.
        if (deliveryController != null && !result.failed()) {

            ExUnoLogger.debug("Connection parameters exist. Attempting to connect to OData API.")

            var successfulOdataCalls = false
            try {
                // Constructing ODataCaller is the whole OData test: if the constructor returns
                // without throwing, the connection counts as successful.
                ODataCaller()
                result.addCriticalResult(
                    ODATA_CONNECTION_TYPE,
                    ODATA_CONNECTION_LABEL,
                    true,
                    "Successfully connected to the OData API using DDC [$deliveryController]."
                )
                successfulOdataCalls = true
            } catch (ex: Exception) {
                // Exceptions of any type are caught here and stored as the OData failure, so they
                // never reach the caller.
                result.addCriticalResult(
                    ODATA_CONNECTION_TYPE,
                    ODATA_CONNECTION_LABEL,
                    ex
                )

                // After an OData failure, the Windows-authentication availability check is added
                // as an optional result, and successfulOdataCalls stays false, so the PowerShell
                // stage is skipped.
                result.addOptionalResult(XenDesktopCollector.isWinAuthAvailable())
            }

            // if retrieving data via PowerShell/WinRM
            if (successfulOdataCalls && WinRmCaller.retrieveMetricsViaPowerShell()) {
                // Starts as a failure, and only a non-empty reply from the echo command below
                // turns it into a pass.
                var powerShellTestPassed = false
                var powerShellMessage = ""

                val winRmCaller = WinRmCaller()
                try {
                    // The reply map's contents are not inspected; the test passes if the map is
                    // not empty.
                    val map = winRmCaller.call("echo TestConnection=success")

                    // if call was successful
                    if (map.isNotEmpty()) {
                        powerShellTestPassed = true
                        powerShellMessage = "Successfully connected to [$deliveryController] using PowerShell (via WinRM)"
                    } else {
                        powerShellMessage = "Unable to connect to [$deliveryController] using PowerShell (via WinRM)"
                    }
                } catch (e: ExUnoException) {
                    // called method was able to handle and report and error with a Delivery Controller. The retrieval was not successful in this case.
                    powerShellTestPassed = false

                    // Only ExUnoException is handled here. Any other exception leaves the method
                    // after close() runs, without a PowerShell result being added.
                    powerShellMessage =
                        "Encountered an exception when attempting to connect to [$deliveryController] using PowerShell (via WinRM). Message: ${e.message}${getStackTraceString(
                            e
                        )}"
                } finally {
                    // Closes the WinRM caller on every path, including exceptions that propagate
                    // out of this method.
                    winRmCaller.close()
                }

                // Recorded as a critical result, the same way the OData connection result is
                // recorded.
                result.addCriticalResult(
                    POWERSHELL_CONNECTION_TYPE,
                    POWERSHELL_CONNECTION_LABEL,
                    powerShellTestPassed,
                    powerShellMessage
                )
            }

            ExUnoLogger.debug("Exiting XenDesktopDataCollector.testConnection().")
        } else {
            ExUnoLogger.error("Could not complete testConnection. One or more connection parameters are missing (eg. username, password, domain, DDC).")
        }

        return result
    }

    /**
     * Builds the suffix added to the PowerShell failure message. It is empty when the message
     * exactly equals WinRmCaller.AUTHORIZATION_LOOP_EXCEPTION_MESSAGE; otherwise it is a newline,
     * a "Stack trace:" header and the full printed trace.
     */
    private fun getStackTraceString(e: ExUnoException): String {
        val message = e.message

        if (message == WinRmCaller.AUTHORIZATION_LOOP_EXCEPTION_MESSAGE) {
            return ""
        }

        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        return "\nStack trace:\n$sw"
    }
}

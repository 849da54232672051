/*
 * Wraps one session failure record and turns its numeric sessionFailureCode first into a name and
 * then into a coarse category number. sessionFailureCodeEnum looks the code up in
 * XenDesktopConstants.ENUM_SESSION_FAILURE_CODE, and connectionFailureType reads that name to pick
 * a category. Both getters recompute on each read; nothing is cached.
 */
package com.garterel.citrix.xendesktop.types

import com.garterel.citrix.xendesktop.XenDesktopConstants
import org.joda.time.DateTime

/**
 * A failure information from the XA/XD server.
 */
class ConnectionFailureLog(val id: Long?,
                           val sessionKey: String,
                           val failureDate: DateTime,
                           val sessionFailureCode: Int?,
                           val createdDate: DateTime,
                           val modifiedDate: DateTime) : ODataResource() {

    /**
     * A code absent from the map, including a null code unless the map has a null key, yields
     * "Unknown" rather than null.
     */
    val sessionFailureCodeEnum: String get() {
        return XenDesktopConstants.ENUM_SESSION_FAILURE_CODE[sessionFailureCode] ?: "Unknown"
    }

    /**
     * Maps the name to 0 None, 1 client connection, 2 machine, 3 no capacity, 4 no licenses or 5
     * configuration; for example a code the map names "NoMachineAvailable" gives 3. Although typed
     * Int?, it never returns null.
     */
    val connectionFailureType: Int? get() {
        val none = listOf("None")
        val clientConnectionFailure = listOf("ConnectionTimeout", "Ticketing", "GeneralFail", "Other")
        val machineFailure = listOf("SessionPreparation", "SpinUpFailed", "RegistrationTimeout", "NoSessionToReconnect", "MachineNotFunctional", "Refused", "ConfigurationSetFailure")
        val noCapacityAvailable = listOf("SessionLimitReached", "NoMachineAvailable")
        val noLicensesAvailable = listOf("Licensing", "LicenseFeatureRefused")
        val configuration = listOf("MaintenanceMode", "DisallowedProtocol", "ApplicationDisabled", "ResourceUnavailable", "ActiveSessionReconnectDisabled")
        // Stays -1 when the code is not in the map or its name is in none of the lists.
        var connectionFailureType: Int? = -1

        // only set the value if we don't run into an enum / error we've never run into, send -1 everytime

        if (XenDesktopConstants.ENUM_SESSION_FAILURE_CODE.containsKey(sessionFailureCode)) {
            val sessionFailureCodeEnum = this.sessionFailureCodeEnum

            // With no else branch, a known name outside all six lists keeps -1; names match only
            // as exact, case-sensitive strings.
            when {
                none.contains(sessionFailureCodeEnum) -> connectionFailureType = 0
                clientConnectionFailure.contains(sessionFailureCodeEnum) -> connectionFailureType = 1
                machineFailure.contains(sessionFailureCodeEnum) -> connectionFailureType = 2
                noCapacityAvailable.contains(sessionFailureCodeEnum) -> connectionFailureType = 3
                noLicensesAvailable.contains(sessionFailureCodeEnum) -> connectionFailureType = 4
                configuration.contains(sessionFailureCodeEnum) -> connectionFailureType = 5
            }
        }

        return connectionFailureType
    }
}

/*
 * For every session in a ResultSet, builds a list of session metrics and returns them in a map
 * keyed by the same session key. Each list starts with the session's duration. It then adds
 * whatever optional details can be resolved by lookup: the machine name from nonDdcMachines,
 * client and route details from the current connection, and user identity from the session's
 * userId. It ends with the application or desktop name, found by the session key. The object holds
 * no state, so every call depends only on its two arguments.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.resources.SessionDefinition
import org.joda.time.DateTime
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.IMetric

object SessionConnectionHelper {
    /**
     * currentTimeMilliseconds is the "now" used for sessions that have no end date, so callers
     * should pass one shared clock value to keep durations from a single run consistent.
     */
    fun getSessionAndActiveConnectionMetrics(resultSet : ResultSet, currentTimeMilliseconds: Long) : HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        val timestampForCalculations = DateTime(currentTimeMilliseconds)

        resultSet.sessions.forEach { (key, session) ->
            val metrics = ArrayList<IMetric>()

            //Append the calculated duration first
            val endDate = if (session.endDate.millis == XenDesktopConstants.DATE_TIME_MIN.millis) { timestampForCalculations } else { session.endDate }
            // If endDate is the DATE_TIME_MIN sentinel, the session counts as still running and is
            // measured up to now. For example, start 10,000 ms and now 75,500 ms gives 65.5
            // seconds. Dividing by 1000.0 keeps the fractional seconds.
            val sessionDurationSeconds = (endDate.millis - session.startDate.millis) / 1000.0
            metrics.add(SessionDefinition.DEFINITION.toMetric(
                "session_duration_seconds",
                sessionDurationSeconds))

            //If the machine Id is available in the NonDdcMachines hash, append the friendly name
            if (resultSet.nonDdcMachines.containsKey(session.machineId)) {
                // A key can be present with a null value, so the name falls back to an empty
                // string; the machine_name metric is still emitted.
                val machine: Machine? = resultSet.nonDdcMachines[session.machineId]
                metrics.add(SessionDefinition.DEFINITION.toMetric(
                    "machine_name",
                    machine?.name ?: ""))
            }

            //Grab the CurrentConnectionId and parse to string to use it as a lookup key
            val stringKeyToConnectionsKey = session.currentConnectionId?.toString() ?: ""
            // A null currentConnectionId becomes an empty string and skips the lookup. The
            // containsKey check here is what makes the !! on the next line hold.
            if (stringKeyToConnectionsKey.isNotEmpty() && resultSet.stringKeyToConnections.containsKey(stringKeyToConnectionsKey)) {
                val connection = resultSet.stringKeyToConnections[stringKeyToConnectionsKey]!!
                // Each string field becomes a metric only when it is non-null and non-empty, so
                // the number and set of metrics differ from session to session.
                if(!connection.clientName.isNullOrEmpty()) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric(
                        "client_name",
                        connection.clientName))
                }
                if(!connection.clientAddress.isNullOrEmpty()) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric(
                        "client_address",
                        connection.clientAddress))
                }
                if(!connection.clientVersion.isNullOrEmpty()) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric(
                        "client_version",
                        connection.clientVersion))
                }
                if(!connection.protocol.isNullOrEmpty()) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric(
                        "protocol",
                        connection.protocol))
                }
                if(!connection.connectedViaHostName.isNullOrEmpty()) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric(
                        "connected_via_host_name",
                        connection.connectedViaHostName))
                }
                if(!connection.connectedViaIPAddress.isNullOrEmpty()) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric(
                        "connected_via_ip_address",
                        connection.connectedViaIPAddress))
                }
                if(!connection.launchedViaHostName.isNullOrEmpty()) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric(
                        "launched_via_host_name",
                        connection.launchedViaHostName))
                }
                if(!connection.launchedViaIPAddress.isNullOrEmpty()) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric(
                        "launched_via_ip_address",
                        connection.launchedViaIPAddress))
                }
                // The flags are emitted whenever they are non-null, so a false value is still
                // reported.
                if(connection.isReconnect != null) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric(
                        "is_reconnect",
                        connection.isReconnect))
                }
                if(connection.isSecureIca != null) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric(
                        "is_secure_ica",
                        connection.isSecureIca))
                }
            }

            val userId = session.userId?.toString() ?: ""
            // User details follow the same pattern: the id is turned into a string key, and only
            // non-empty name fields are emitted.
            if(userId.isNotEmpty() && resultSet.stringKeyToUsers.containsKey(userId)) {
                val user = resultSet.stringKeyToUsers[userId]!!
                if(!user.upn.isNullOrEmpty()) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric("user_upn", user.upn))
                }
                if(!user.userName.isNullOrEmpty()) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric("user_username", user.userName))
                }
                if(!user.fullName.isNullOrEmpty()) {
                    metrics.add(SessionDefinition.DEFINITION.toMetric("user_fullname", user.fullName))
                }
            }

            //Get the Application or Desktop
            var theApplicationName = XenDesktopConstants.NOT_AVAILABLE

            //It'll be of one type or another, we can use this as our condition
            if(session.sessionTypeEnum.equals(XenDesktopConstants.ENUM_SESSION_TYPE_APPLICATION, ignoreCase = true)) {
                // Application and desktop lookups use the session's own map key, not an id field
                // on the session.
                if(resultSet.sessionKeyToApplication.containsKey(key)) {
                    val application = resultSet.sessionKeyToApplication[key]!!
                    theApplicationName = application.name
                }
            } else if(session.sessionTypeEnum.equals(XenDesktopConstants.ENUM_SESSION_TYPE_DESKTOP, ignoreCase = true)) {
                if(resultSet.sessionKeyToDesktop.containsKey(key)) {
                    val desktop = resultSet.sessionKeyToDesktop[key]!!
                    theApplicationName = desktop.name
                }
            } else {
                // An unrecognised type is only logged, and the session still gets application_name
                // set to NOT_AVAILABLE.
                ExUnoLogger.warn("Encountered a SessionTypeEnum that was neither an Application or Desktop with value [${session.sessionTypeEnum}].")
            }

            // Every session's list ends with application_name. It is NOT_AVAILABLE when the
            // matching map has no entry for the key.
            metrics.add(SessionDefinition.DEFINITION.toMetric("application_name", theApplicationName))

            // Each session writes under its own key, and a repeated key would replace the earlier
            // list.
            output[key] = metrics
        }

        return output
    }
}

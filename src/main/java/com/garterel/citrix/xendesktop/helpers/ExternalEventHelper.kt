package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.XenDesktopConstants.CONNECTION
import com.garterel.citrix.xendesktop.XenDesktopConstants.DATE_TIME_MIN
import com.garterel.citrix.xendesktop.XenDesktopConstants.ENUM_CONNECTION_FAILURE_TYPE
import com.garterel.citrix.xendesktop.XenDesktopConstants.ENUM_DEREGISTRATION_REASON_CODE
import com.garterel.citrix.xendesktop.XenDesktopConstants.ENUM_MACHINE_FAULT_STATE_CODE
import com.garterel.citrix.xendesktop.XenDesktopConstants.ENUM_SESSION_FAILURE_CODE
import com.garterel.citrix.xendesktop.XenDesktopConstants.MACHINE
import com.garterel.citrix.xendesktop.definitions.CommonEventDefinitions
import com.garterel.citrix.xendesktop.definitions.CommonEventDefinitions.CONNECTION_AND_MACHINE_FAILURE_LOG_EVENTS
import com.garterel.citrix.xendesktop.helpers.ResourceInformationHelper.prettifyCamelCasedString
import org.joda.time.DateTime
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoEvent

/**
 * Events that are sourced from external data (e.g. Logs).
 * That is, they are not determined by property changes.
 */
object ExternalEventHelper {

    /**
     * The separator character used to build the event definition type for a comparison
     * against a definition contained in [CommonEventDefinitions.CONNECTION_AND_MACHINE_FAILURE_LOG_EVENTS].
     */
    private const val KEY_SEPARATOR = "|"

    /**
     * Get an Event for a known log type (i.e. ConnectionFailureLog or MachineFailureLog).
     *
     * @param logType The type of log such as [XenDesktopConstants.CONNECTION] or [XenDesktopConstants.MACHINE].
     * @param failureType The failure type code, looked up in [XenDesktopConstants.ENUM_CONNECTION_FAILURE_TYPE] or [XenDesktopConstants.ENUM_MACHINE_FAULT_STATE_CODE].
     * @param failureReason The failure reason code, looked up in [XenDesktopConstants.ENUM_SESSION_FAILURE_CODE] or [XenDesktopConstants.ENUM_DEREGISTRATION_REASON_CODE].
     * @param resourceName The name of the Machine or User that we're referencing.
     * @param failureDate The date that the failure occurred.
     *
     * @return An [ExUnoEvent] representing the log entry or null.
     */
    fun getEventForLog(logType: String?, failureType: Int?,
                       failureReason: Int?, resourceName: String?,
                       failureDate: DateTime?): ExUnoEvent? {

        // DATE_TIME_MIN is compared by identity, so only that exact instance is rejected; an equal
        // but separate DateTime passes.
        if (logType.isNullOrEmpty()
                || failureType == null
                || failureReason == null
                || resourceName == null
                || failureDate == null
                || failureDate === DATE_TIME_MIN) {

            return null
        }

        // Verify availability of values in enumerations.
        if (!logType.equals(CONNECTION, true)
                && !logType.equals(MACHINE, true)) {

            return null
        }

        // Each log type is checked against its own pair of maps. An unknown code returns null here
        // before anything is logged.
        if (logType.equals(CONNECTION, true)
                && !ENUM_CONNECTION_FAILURE_TYPE.containsKey(failureType)) {

            return null
        }

        if (logType.equals(CONNECTION, true)
                && !ENUM_SESSION_FAILURE_CODE.containsKey(failureReason)) {

            return null
        }

        if (logType.equals(MACHINE, true)
                && !ENUM_MACHINE_FAULT_STATE_CODE.containsKey(failureType)) {

            return null
        }

        if (logType.equals(MACHINE, true)
                && !ENUM_DEREGISTRATION_REASON_CODE.containsKey(failureReason)) {

            return null
        }

        /* We know that we have acceptable values for the log type. */
        val failureTypeEnum: String
        val failureReasonEnum: String

        if (logType.equals(CONNECTION, true)) {

            // The !! cannot fail because the checks above confirmed both keys for this log type.
            failureTypeEnum = ENUM_CONNECTION_FAILURE_TYPE[failureType]!!
            failureReasonEnum = ENUM_SESSION_FAILURE_CODE[failureReason]!!
        }
        else {

            // Only MACHINE can reach this branch because of the earlier type check. The assert
            // runs only when JVM assertions are enabled.
            assert(logType.equals(MACHINE, true))

            failureTypeEnum = ENUM_MACHINE_FAULT_STATE_CODE[failureType]!!
            failureReasonEnum = ENUM_DEREGISTRATION_REASON_CODE[failureReason]!!
        }

        // Uses logType exactly as passed, not in the case of the constant it matched. For example,
        // logType "Machine" with enums "A" and "B" gives "MachineFailureLog|A|B".
        val key = getKey(
                logType,
                failureTypeEnum,
                failureReasonEnum
        )
        val logPrefix = "$key - "
        val logMessage = "$logType failure: ${prettifyCamelCasedString(failureTypeEnum)} - ${prettifyCamelCasedString(failureReasonEnum)}"

        // Log the message regardless of what happens.
        ExUnoLogger.warn(logMessage)

        // This is an exact, case-sensitive match on the definition type; the first match wins.
        val exUnoLogDefinition = CONNECTION_AND_MACHINE_FAILURE_LOG_EVENTS.firstOrNull {

            it.type == key
        }

        if (exUnoLogDefinition == null) {

            // The failure message was already logged above, so a missing definition still leaves a
            // log line, plus this second warning.
            ExUnoLogger.warn("${logPrefix}An unexpected log type and failure reason was encountered.")

            return null
        }

        // The event carries the same text that was logged.
        return exUnoLogDefinition.toEvent(logMessage)
    }

    /**
     * Get an [String] representing the key used to look up an event definition in
     * [CommonEventDefinitions.CONNECTION_AND_MACHINE_FAILURE_LOG_EVENTS].
     *
     * @param logType The type of log such as [XenDesktopConstants.CONNECTION] or [XenDesktopConstants.MACHINE].
     * @param failureTypeEnum The enumerated failure type lookup value.
     * @param failureReasonEnum The enumerated failure reason lookup value.
     *
     * @return The key for looking up an event definition.
     */
    private fun getKey(logType: String, failureTypeEnum: String, failureReasonEnum: String) = "${logType}FailureLog$KEY_SEPARATOR$failureTypeEnum$KEY_SEPARATOR$failureReasonEnum"
}

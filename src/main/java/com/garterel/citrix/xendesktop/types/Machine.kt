/*
 * Models a machine record; most of its integer state codes are private and readable only as text
 * through the Enum properties. Each such property passes its code and a XenDesktopConstants table
 * to ODataResourceKind.processEnum. A code missing from the table yields an empty string and a
 * debug log line, not an exception.
 */
package com.garterel.citrix.xendesktop.types

import com.garterel.citrix.xendesktop.XenDesktopConstants
import org.joda.time.DateTime

/**
 * id and name fulfil the abstract members of ODataResourceKind; lastDeregisteredCode and
 * machineRole stay public as raw Ints while also getting text forms below.
 */
class Machine(
        override val id: String,
        val sid: String?,
        override val name: String,
        val dnsName: String,
        private val lifecycleState: Int?,
        val ipAddress: String?,
        val hostedMachineId: String?,
        val hostingServerName: String?,
        val hostedMachineName: String?,
        val isAssigned: Boolean?,
        val isInMaintenanceMode: Boolean?,
        val isPendingUpdate: Boolean?,
        val agentVersion: String?,
        val associatedUserFullNames: String?,
        val associatedUserNames: String?,
        val associatedUserUPNs: String?,
        private val currentRegistrationState: Int?,
        val registrationStateChangeDate: DateTime,
        val lastDeregisteredCode: Int?,
        val lastDeregisteredDate: DateTime,
        private val currentPowerState: Int?,
        val currentSessionCount: Int?,
        val controllerDnsName: String?,
        val poweredOnDate: DateTime,
        val powerStateChangeDate: DateTime,
        private val functionalLevel: Int?,
        val failureDate: DateTime,
        private val windowsConnectionSetting: Int?,
        val isPreparing: Boolean?,
        private val faultState: Int?,
        val osType: String,
        val currentLoadIndexId: Long?,
        val catalogId: String?,
        val desktopGroupId: String?,
        val hypervisorId: String?,
        val hash: String?,
        val machineRole: Int?,
        val createdDate: DateTime,
        val modifiedDate: DateTime
) : ODataResourceKind() {
    // Each getter does the lookup again on every read and caches nothing; for example, a null
    // lifecycleState is never a key in the Int-keyed table, so this returns an empty string and
    // logs "Unknown LifecycleState enumeration encountered: [null]".
    val lifecycleStateEnum: String get() = processEnum("LifecycleState", lifecycleState, XenDesktopConstants.ENUM_LIFECYCLE_STATE)
    val currentRegistrationStateEnum: String get() = processEnum("CurrentRegistrationState", currentRegistrationState, XenDesktopConstants.ENUM_REGISTRATION_STATE)
    val lastDeregisteredCodeEnum: String get() = processEnum("LastDeregisteredCode", lastDeregisteredCode, XenDesktopConstants.ENUM_DEREGISTRATION_REASON_CODE)
    val currentPowerStateEnum: String get() = processEnum("CurrentPowerState", currentPowerState, XenDesktopConstants.ENUM_POWER_STATE_CODE)
    val functionalLevelEnum: String get() = processEnum("FunctionalLevel", functionalLevel, XenDesktopConstants.ENUM_FUNCTIONAL_LEVEL_CODE)
    val windowsConnectionSettingEnum: String get() = processEnum("WindowsConnectionSetting", windowsConnectionSetting, XenDesktopConstants.ENUM_WINDOWS_CONNECTION_SETTING_CODE)
    val faultStateEnum: String get() = processEnum("FaultState", faultState, XenDesktopConstants.ENUM_MACHINE_FAULT_STATE_CODE)
    val machineRoleEnum: String get() = processEnum("MachineRole", machineRole, XenDesktopConstants.ENUM_MACHINE_ROLE)
}

/*
 * Records one machine failure interval; its fault-state and deregistration codes become text
 * through the shared lookup in ODataResourceKind's companion.
 */
package com.garterel.citrix.xendesktop.types

import com.garterel.citrix.xendesktop.XenDesktopConstants
import org.joda.time.DateTime

class MachineFailureLog(
        val id: Long?,
        val machineId: String,
        val failureStartDate: DateTime,
        val failureEndDate: DateTime,
        val faultState: Int?,
        val lastDeregisteredCode: Int?,
        val createdDate: DateTime,
        val modifiedDate: DateTime
) : ODataResource() {
    /**
     * Being get-prefixed, these methods also show up in toString as FaultStateEnum and
     * LastDeregisteredCodeEnum.
     */
    fun getFaultStateEnum(): String = ODataResourceKind.processEnum("FaultState", faultState, XenDesktopConstants.ENUM_MACHINE_FAULT_STATE_CODE)
    fun getLastDeregisteredCodeEnum(): String = ODataResourceKind.processEnum("LastDeregisteredCode", lastDeregisteredCode, XenDesktopConstants.ENUM_DEREGISTRATION_REASON_CODE)
}

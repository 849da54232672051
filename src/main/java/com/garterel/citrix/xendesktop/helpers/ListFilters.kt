package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.types.Machine

class ListFilters(private val vdaMachines: HashMap<String, Machine>, private val ddcMachines: HashMap<String, Machine>){

    /**
     * Windows VDA machines that are not powered off and are servicing at least one session.
     */
    fun filterWindowsVdaMachinesMaps() : Map<String, Machine> {
        // A null session count is treated as 0, so such machines are excluded; the "Windows" match
        // is a case-sensitive substring test.
        return vdaMachines.filter { machine ->
             machine.value.currentSessionCount?:0 > 0 &&
             machine.value.osType.contains("Windows")&&
             machine.value.currentPowerStateEnum != XenDesktopConstants.ENUM_POWER_STATE_OFF
            }.toMap()
    }

    /**
     * DNS names of Windows VDA machines that have a DNS name, are not powered off
     * and are servicing at least one session.
     */
    fun filterWindowsVdaMachinesString() : Set<String> {
        return vdaMachines.values.filter { machine ->
            machine.dnsName.length > 0 &&
                    machine.currentSessionCount?:0 > 0 &&
                    machine.osType.contains("Windows")&&
                    machine.currentPowerStateEnum != XenDesktopConstants.ENUM_POWER_STATE_OFF
        }.map { it.dnsName }.toSet()
    }

    /**
     * DNS names of the filtered Windows VDA machines combined with
     * the DNS names of all DDC machines that have one.
     */
     fun filterWindowsVdaAndDdcMachinesStrings() : Set<String> {
        // Converting to a set drops a DNS name that appears in both the VDA and DDC lists.
        return listOf(filterWindowsVdaMachinesString(),
                ddcMachines.values.filter {
                    machine -> machine.dnsName.length > 0 }
                .map { it.dnsName }).flatten().toSet()
    }
}

/*
 * Builds a fixed set of count metrics for a site from an already-collected ResultSet, with each
 * count being the size of one of its collections.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.definitions.resources.SiteDefinition
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.exuno.result.IMetric

class SiteSummaryHelper(private val resultSet: ResultSet) {

    /**
     * This always returns nine metrics, with a count of zero for an empty collection. MachineCount
     * uses allMachines, while the VDA, DDC and dual-role counts each come from their own
     * collection.
     */
    fun getResourceCounts(): ArrayList<IMetric> {
        return arrayListOf(
                SiteDefinition.DEFINITION.toMetric("CatalogCount",          resultSet.catalogs.size),
                SiteDefinition.DEFINITION.toMetric("DeliveryGroupCount",    resultSet.desktopGroups.size),
                SiteDefinition.DEFINITION.toMetric("HypervisorCount",       resultSet.hypervisors.size),
                SiteDefinition.DEFINITION.toMetric("MachineCount",          resultSet.allMachines.size),
                SiteDefinition.DEFINITION.toMetric("VdaMachineCount",       resultSet.vdaMachines.size),
                SiteDefinition.DEFINITION.toMetric("DdcMachineCount",       resultSet.ddcMachines.size),
                SiteDefinition.DEFINITION.toMetric("BothMachineCount",      resultSet.dualRoleMachines.size),
                SiteDefinition.DEFINITION.toMetric("ApplicationCount",      resultSet.applications.size),
                SiteDefinition.DEFINITION.toMetric("DesktopCount",          resultSet.desktops.size)
                )

    }
}

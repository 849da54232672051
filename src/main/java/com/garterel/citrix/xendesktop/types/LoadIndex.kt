/*
 * Holds one load-index reading for a machine, with every metric nullable; its toString comes from
 * ODataResource reflection.
 */
package com.garterel.citrix.xendesktop.types

import org.joda.time.DateTime

class LoadIndex(
        val id: Long?,
        val effectiveLoadIndex: Int?,
        val cpu: Int?,
        val memory: Int?,
        val disk: Int?,
        val network: Int?,
        val sessionCount: Int?,
        val machineId: String,
        val createdDate: DateTime
) : ODataResource()

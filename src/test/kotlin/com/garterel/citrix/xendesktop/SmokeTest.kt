package com.garterel.citrix.xendesktop

import com.garterel.exuno.result.ExUnoCollectionResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SmokeTest {
    @Test
    fun collects() {
        val standIn = startStandIn()
        try {
            val result = XenDesktopDataCollector().collect(settingsFor(standIn)) as ExUnoCollectionResult
            assertEquals(2, result.getResourcesOfType("xen_desktop_vda_machine").size)
        } finally { standIn.stop() }
    }
}

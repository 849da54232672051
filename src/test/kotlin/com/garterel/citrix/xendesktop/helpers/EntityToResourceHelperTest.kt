/*
 * Builds an Olingo entity of type Citrix.Monitor.Hypervisor by hand and checks how getHypervisors
 * parses its date strings, which carry no zone.
 */
package com.garterel.citrix.xendesktop.helpers

import org.apache.olingo.client.core.ODataClientFactory
import org.apache.olingo.commons.api.edm.FullQualifiedName
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EntityToResourceHelperTest {
    @Test
    fun `getDateTime reads zone-less dates as UTC, with or without fractions of a second`() {
        val factory = ODataClientFactory.getClient().objectFactory
        // Dates are passed as plain string values, the form the helper must parse.
        fun text(name: String, value: String) = factory.newPrimitiveProperty(name, factory.newPrimitiveValueBuilder().buildString(value))
        val entity = factory.newEntity(FullQualifiedName("Citrix.Monitor.Hypervisor")).apply {
            properties += listOf(text("Id", "h"), text("Name", "H"), text("CreatedDate", "2024-05-01T10:00:00"), text("ModifiedDate", "2024-05-01T10:00:00.1234567"))
        }
        val hypervisor = EntityToResourceHelper.getHypervisors(listOf(entity)).getValue("h")
        assertEquals(DateTime(2024, 5, 1, 10, 0, 0, DateTimeZone.UTC), hypervisor.createdDate)
        // Seven fractional digits come back as 123 milliseconds, the precision a Joda DateTime
        // keeps.
        assertEquals(DateTime(2024, 5, 1, 10, 0, 0, 123, DateTimeZone.UTC), hypervisor.modifiedDate)
    }
}

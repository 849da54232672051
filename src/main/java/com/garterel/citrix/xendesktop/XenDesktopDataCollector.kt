/*
 * Serves as the collector entry point: testConnection and collect store the supplied
 * ConnectionInfo in the XenDesktopConnectionInfo holder, delegate to XenDesktopTester or
 * XenDesktopCollector, and clear the holder in a finally block whether the delegate returns or
 * throws. The delegates read their settings from that holder rather than from a parameter, so any
 * new operation that reaches them must keep the set, call, unset order. The describe methods need
 * no connection: connection parameters come from XenDesktopConnectionInfo's definition, and the
 * resource types and relationships come from a definition built once in the companion object.
 * Validation checks a ConnectionInfo against that same connection-parameter definition.
 */
package com.garterel.citrix.xendesktop

import com.garterel.citrix.xendesktop.definitions.XenDesktopSupportDefinition
import com.garterel.citrix.xendesktop.definitions.resources.ApplicationDefinition
import com.garterel.citrix.xendesktop.definitions.resources.ApplicationInstanceDefinition
import com.garterel.citrix.xendesktop.definitions.resources.CatalogDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DDCMachineDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DeliveryGroupDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DesktopDefinition
import com.garterel.citrix.xendesktop.definitions.resources.HypervisorDefinition
import com.garterel.citrix.xendesktop.definitions.resources.SessionDefinition
import com.garterel.citrix.xendesktop.definitions.resources.SiteDefinition
import com.garterel.citrix.xendesktop.definitions.resources.UserDefinition
import com.garterel.citrix.xendesktop.definitions.resources.VDAMachineDefinition
import com.garterel.exuno.ISelfDescribingDataCollector
import com.garterel.exuno.common.DuplicateEntryException
import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.definition.CollectionResultDefinition
import com.garterel.exuno.definition.ConnectionInfoDefinition
import com.garterel.exuno.definition.ICollectionResultDefinition
import com.garterel.exuno.definition.ITestConnectionResultDefinition
import com.garterel.exuno.definition.RelationshipDefinition
import com.garterel.exuno.definition.TestConnectionResultDefinition
import com.garterel.exuno.definition.TestResultDefinition
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.ITestConnectionResult
import com.garterel.exuno.support.definition.ISupportDefinitionProvider
import com.garterel.exuno.support.definition.SupportDefinition

/**
 * Main access point in to XenDesktop Remote data collector.
 */
class XenDesktopDataCollector : ISelfDescribingDataCollector, ISupportDefinitionProvider {

    /**
     * These four overrides return fixed strings that do not depend on any stored connection, so
     * they can be called before initializations has run.
     */
    override fun getCollectorType() = "citrix.xendesktop"

    override fun getCollectorVersion() = "1.5.1"

    override fun getCollectorLabel() = "Citrix XenDesktop Data Provider"

    override fun getCollectorDescription() = "Remotely collects metrics from XenDesktop/XenApp 7.x systems"

    /**
     * Test connection with credentials and connection points supplied through [connectionInfo].
     */
    override fun testConnection(connectionInfo: ConnectionInfo): ITestConnectionResult {
        try {
            // Must run before the tester, which reads the delivery controller and credentials from
            // XenDesktopConnectionInfo rather than from connectionInfo.
            initializations(connectionInfo)
            return XenDesktopTester.test()
        } finally {
            // Runs even if the test throws, so values from this request are not left in the holder
            // for a later call.
            tearDown()
        }
    }

    /**
     * Collect metrics with credentials and connection points supplied through [connectionInfo].
     */
    @Throws(ExUnoException::class)
    override fun collect(connectionInfo: ConnectionInfo): ICollectionResult {
        try {
            // Same ordering as testConnection: the collector reads its settings only from the
            // holder, so they must be set before collect is called.
            initializations(connectionInfo)
            return XenDesktopCollector.collect()
        } finally {
            // Clears the holder on success and on an ExUnoException or any other exception thrown
            // by the collector.
            tearDown()
        }
    }

    /**
     * Validate the contents of the supplied [ConnectionInfo] against [describeConnectionInfo].
     */
    override fun validateConnectionInfo(connectionInfo: ConnectionInfo): ITestConnectionResult =
            describeConnectionInfo().validate(connectionInfo)

    /**
     * Define the different connection parameters required to connect to the XenDesktop system.
     */
    override fun describeConnectionInfo(): ConnectionInfoDefinition =
            XenDesktopConnectionInfo.getConnectionInfoDefinition()

    /**
     * Define the two different connections tested during `testConnection`:
     *     1.  Connection to the OData API
     *     2.  Connection to the XenDesktop environment via PowerShell/WinRM
     */
    override fun describeTestConnectionResult(): ITestConnectionResultDefinition? {
        // Stays null if building the definition throws, so callers of describeTestConnectionResult
        // must handle a null description.
        var testResult: ITestConnectionResultDefinition? = null

        try {
            // Uses the same type constants that XenDesktopTester passes when it records its
            // results, which keeps the reported results matched to these two definitions.
            testResult = TestConnectionResultDefinition()
                    .withTestResult(TestResultDefinition(
                            XenDesktopTester.ODATA_CONNECTION_TYPE,
                            XenDesktopTester.ODATA_CONNECTION_LABEL))
                    .withTestResult(TestResultDefinition(
                            XenDesktopTester.POWERSHELL_CONNECTION_TYPE,
                            XenDesktopTester.POWERSHELL_CONNECTION_LABEL))
        } catch (e : DuplicateEntryException) {
            // NOOP - Log error condition and return null
            ExUnoLogger.error("Encountered a DuplicateEntryException when attempting to describe the TestConnectionResult.", e)
        }

        // Returns the definition when both withTestResult calls succeed, and null after the logged
        // DuplicateEntryException otherwise.
        return testResult
    }

    /**
     * Both values are built once when the companion object is initialized and shared by every
     * instance and every call.
     */
    companion object {

        /**
         * Lists eleven resource definitions and sixteen relationships, and each
         * RelationshipDefinition pairs two resource types by their type value, so the two lists
         * should stay consistent when a type is added or removed. For example,
         * VDAMachineDefinition is the second type in three pairs (catalog, delivery group,
         * hypervisor) and the first type in three more (application, desktop, session).
         */
        val COLLECTION_RESULT_DEFINITION: CollectionResultDefinition = CollectionResultDefinition()
                .withResourceDefinitions(listOf(
                                ApplicationDefinition.DEFINITION,
                                ApplicationInstanceDefinition.DEFINITION,
                                CatalogDefinition.DEFINITION,
                                DDCMachineDefinition.DEFINITION,
                                DeliveryGroupDefinition.DEFINITION,
                                DesktopDefinition.DEFINITION,
                                HypervisorDefinition.DEFINITION,
                                SessionDefinition.DEFINITION,
                                SiteDefinition.DEFINITION,
                                UserDefinition.DEFINITION,
                                VDAMachineDefinition.DEFINITION
                        )
                )
                .withRelationshipDefinitions(listOf(
                        RelationshipDefinition(
                                ApplicationInstanceDefinition.DEFINITION.type,
                                SessionDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                CatalogDefinition.DEFINITION.type,
                                VDAMachineDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                DeliveryGroupDefinition.DEFINITION.type,
                                ApplicationDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                DeliveryGroupDefinition.DEFINITION.type,
                                DesktopDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                DeliveryGroupDefinition.DEFINITION.type,
                                VDAMachineDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                DesktopDefinition.DEFINITION.type,
                                SessionDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                HypervisorDefinition.DEFINITION.type,
                                VDAMachineDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                SiteDefinition.DEFINITION.type,
                                CatalogDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                SiteDefinition.DEFINITION.type,
                                DDCMachineDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                SiteDefinition.DEFINITION.type,
                                DeliveryGroupDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                SiteDefinition.DEFINITION.type,
                                HypervisorDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                SiteDefinition.DEFINITION.type,
                                SessionDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                UserDefinition.DEFINITION.type,
                                SessionDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                VDAMachineDefinition.DEFINITION.type,
                                ApplicationDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                VDAMachineDefinition.DEFINITION.type,
                                DesktopDefinition.DEFINITION.type
                        ),
                        RelationshipDefinition(
                                VDAMachineDefinition.DEFINITION.type,
                                SessionDefinition.DEFINITION.type
                        )
                ))

        /**
         * Obtained once from XenDesktopSupportDefinition and returned unchanged by every
         * getSupportDefinition call.
         */
        val SUPPORT_DEFINITION: SupportDefinition =
                XenDesktopSupportDefinition.get()
    }

    /**
     * Describe the types of resources, metrics and relationships that may be collected by this data provider.
     */
    override fun describeCollectionResult(): ICollectionResultDefinition = COLLECTION_RESULT_DEFINITION

    override fun getSupportDefinition(): SupportDefinition = SUPPORT_DEFINITION

    /**
     * This is the only setup step: it stores the request so the tester and collector objects can
     * read it without being passed it.
     */
    private fun initializations(connectionInfo: ConnectionInfo) {
        XenDesktopConnectionInfo.set(connectionInfo)
    }

    /**
     * Pairs with initializations and is called only from finally blocks, so the stored request is
     * cleared on both success and failure.
     */
    private fun tearDown() {
        XenDesktopConnectionInfo.unset()
    }
}

/*
 * Declares the connection parameters the XenDesktop collector accepts and holds the active
 * ConnectionInfo for each thread. set() first fills in defaults from the definition, then stores
 * the object in an InheritableThreadLocal. The current thread, and any thread it creates
 * afterwards, can then read the values through the typed getters. Threads created before set() do
 * not see the value. unset() clears the value on the current thread only. Every getter
 * dereferences the stored object, so readers must run after set().
 */
package com.garterel.citrix.xendesktop

import com.garterel.citrix.xendesktop.definitions.SimpleSslParameterDefinition
import com.garterel.exuno.definition.BooleanParameterDefinition
import com.garterel.exuno.definition.BoundedIntegerParameterDefinition
import com.garterel.exuno.definition.ConnectionInfoDefinition
import com.garterel.exuno.definition.EnumParameterDefinition
import com.garterel.exuno.definition.IntegerParameterDefinition
import com.garterel.exuno.definition.ParameterDefinition
import com.garterel.exuno.definition.SslParameterDefinition
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.request.ConnectionInfo

class XenDesktopConnectionInfo {
    companion object {
        /**
         * A child thread receives the parent's reference when it is created, so parent and
         * children share one ConnectionInfo object.
         */
        private val CONNECTION_INFO: InheritableThreadLocal<ConnectionInfo> = InheritableThreadLocal()

        /**
         * Builds a new definition on every call. The delivery controller, OData username and OData
         * password have no optional marker, so they stay required. The other parameters are
         * optional with defaults: OData port 80; PowerShell port 5986; NTLM authentication, chosen
         * from NTLM, Kerberos or Basic; 15-second timeouts per entity; a 60-second coarsest
         * PowerShell timeout; and a thread pool bounded 1 to 100 that defaults to 100. OData
         * parallelism defaults to on, and the remaining flags default to off.
         */
        fun getConnectionInfoDefinition(): ConnectionInfoDefinition {
            return ConnectionInfoDefinition()
                    .with(ParameterDefinition(XenDesktopConstants.CONNECTION_POINT_DELIVERY_CONTROLLER_KEY))
                    .with(ParameterDefinition(XenDesktopConstants.ODATA_USERNAME_CREDENTIAL_KEY))
                    .with(ParameterDefinition(XenDesktopConstants.ODATA_PASSWORD_CREDENTIAL_KEY))
                    .with(ParameterDefinition(XenDesktopConstants.ODATA_DOMAIN_CREDENTIAL_KEY).asOptionalWithDefault(""))
                    .with(SimpleSslParameterDefinition(XenDesktopConstants.ODATA_SSL_CONFIG).apply {
                        // apply passes the configured object itself to with(), so these settings
                        // take effect only by changing that object; the return values of these
                        // calls are not used.
                        asOptionalWithDefault(SimpleSslParameterDefinition.NO_SSL)
                        withDescription("SSL Config for OData")
                    })
                    .with(IntegerParameterDefinition(XenDesktopConstants.ODATA_PORT).asOptionalWithDefault(80))
                    .with(ParameterDefinition(XenDesktopConstants.POWERSHELL_USERNAME_CREDENTIAL_KEY).asOptional())
                    .with(ParameterDefinition(XenDesktopConstants.POWERSHELL_PASSWORD_CREDENTIAL_KEY).asOptional())
                    .with(ParameterDefinition(XenDesktopConstants.POWERSHELL_DOMAIN_CREDENTIAL_KEY).asOptional())
                    .with(IntegerParameterDefinition(XenDesktopConstants.POWERSHELL_PORT_CREDENTIAL_KEY).asOptionalWithDefault(5986))
                    .with(EnumParameterDefinition(XenDesktopConstants.POWERSHELL_AUTHENTICATION_MECHANISM_CREDENTIAL_KEY).asOptionalWithDefault("NTLM").withValidValues("NTLM", "Kerberos", "Basic"))
                    .with(SslParameterDefinition("ssl_config").apply {
                        // The PowerShell SSL parameter uses the literal key ssl_config with the
                        // default Verify, so readers must look it up by that same string.
                        asOptionalWithDefault("Verify")
                        withDescription("SSL Config for Powershell")
                    })
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_APPLICATIONS_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_APPLICATION_INSTANCES_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_CATALOGS_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_CONNECTIONS_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_CONNECTION_FAILURE_LOGS_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_DESKTOP_GROUPS_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_HYPERVISORS_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_LOAD_INDEXES_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_MACHINE_FAILURE_LOGS_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_MACHINES_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_SESSIONS_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_USERS_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS).asOptionalWithDefault(15))
                    .with(IntegerParameterDefinition(XenDesktopConstants.COARSEST_GRANULARITY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS).asOptionalWithDefault(60))
                    .with(BoundedIntegerParameterDefinition(XenDesktopConstants.ODATA_CALL_THREAD_POOL_SIZE).asOptionalWithDefault(100).withMax(100).withMin(1))
                    .with(BooleanParameterDefinition(XenDesktopConstants.PROPERTY_PARALLELIZE_ODATA_CALLS).asOptionalWithDefault(true))
                    .with(BooleanParameterDefinition(XenDesktopConstants.GET_SESSION_LATENCY).asOptionalWithDefault(false))
                    .with(BooleanParameterDefinition(XenDesktopConstants.RETRIEVE_WINDOWS_EVENTS).asOptionalWithDefault(false))
                    .with(BooleanParameterDefinition(XenDesktopConstants.GET_VDA_MACHINE_METRICS_REMOTELY).asOptionalWithDefault(false))
                    .with(BooleanParameterDefinition(XenDesktopConstants.IGNORE_LAST_COLLECTION_TIME_PARAMETER).asOptionalWithDefault(false))
                    .with(IntegerParameterDefinition(XenDesktopConstants.COLLECTION_INTERVAL).asOptionalWithDefault(5))
        }

        /**
         * The result type is nullable, but the call throws NullPointerException if set() was not
         * called on this thread, or on its parent before this thread was created.
         */
        fun getString(key: String): String? = CONNECTION_INFO.get().get(key)

        fun getBoolean(key: String): Boolean? = CONNECTION_INFO.get().getBoolean(key)

        fun getInteger(key: String): Int? =  CONNECTION_INFO.get().getInteger(key)

        /**
         * Needs the same set() precondition as the getters.
         */
        fun hasValue(key: String): Boolean = CONNECTION_INFO.get().has(key)

        /**
         * Defaults are applied before the object is stored, so every reader sees the defaulted
         * values. The caller's own reference points to the same changed object.
         */
        fun set(connectionInfo: ConnectionInfo) {
            ExUnoLogger.debug("Setting ThreadLocal ConnectionInfo.")
            setDefaults(connectionInfo)
            CONNECTION_INFO.set(connectionInfo)
            ExUnoLogger.debug("ThreadLocal ConnectionInfo set.")
        }

        /**
         * Only the current thread loses the value; child threads that inherited it keep their
         * reference.
         */
        fun unset() {
            ExUnoLogger.debug("Unsetting ThreadLocal ConnectionInfo.")
            CONNECTION_INFO.remove()
            ExUnoLogger.debug("ThreadLocal ConnectionInfo Unset.")
        }

        /**
         * Rebuilds the definition on each call, so any edit to getConnectionInfoDefinition also
         * changes which defaults set() applies.
         */
        private fun setDefaults(connectionInfo: ConnectionInfo) {
            connectionInfo.applyDefaults(getConnectionInfoDefinition())
        }
    }
}

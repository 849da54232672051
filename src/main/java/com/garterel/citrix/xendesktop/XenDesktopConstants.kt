/*
 * Holds the shared string keys, numeric defaults and lookup tables for the XenDesktop integration:
 * configuration and credential key names, decodings of OData integer enumerations, OData query
 * paths with filters, PowerShell WMI commands and display labels for resource types. Everything
 * sits in one singleton object whose properties are set once, top to bottom, when the object is
 * first loaded. Values built from other properties (the millisecond timeout, the maps that reuse
 * named strings) therefore depend on declaration order. The nested enums produce query text or
 * labels through toString, which leaves their name() values untouched. Several OData filters stop
 * part-way through an expression and form a whole filter only after a timestamp is appended.
 */
package com.garterel.citrix.xendesktop

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import com.garterel.citrix.xendesktop.types.Catalog
import com.garterel.citrix.xendesktop.types.Desktop
import com.garterel.citrix.xendesktop.types.DesktopGroup
import com.garterel.citrix.xendesktop.types.Hypervisor

/**
 * Constants used throughout the integration
 */
object XenDesktopConstants {

    /**
     * Each of these holds only the name of a configuration or credential entry, never the secret
     * itself; a change to any string changes the key under which the value must be stored.
     */
    val ODATA_USERNAME_CREDENTIAL_KEY = "odata_username"
    val ODATA_PASSWORD_CREDENTIAL_KEY = "odata_password"
    val ODATA_DOMAIN_CREDENTIAL_KEY = "odata_domain"
    val CONNECTION_POINT_DELIVERY_CONTROLLER_KEY = "delivery_controller"
    val ODATA_SSL_CONFIG = "odata_ssl_config"
    val ODATA_PORT = "odata_port"
    val POWERSHELL_USERNAME_CREDENTIAL_KEY = "powershell_username"
    val POWERSHELL_PASSWORD_CREDENTIAL_KEY = "powershell_password"
    val POWERSHELL_DOMAIN_CREDENTIAL_KEY = "powershell_domain"
    val POWERSHELL_AUTHENTICATION_MECHANISM_CREDENTIAL_KEY = "powershell_authentication_mechanism"
    val POWERSHELL_PORT_CREDENTIAL_KEY = "powershell_port"
    /**
     * Key for a switch controlling OData requests, paired with the next key, which names the
     * pool-size setting; both are key names only, with no default value held here.
     */
    val PROPERTY_PARALLELIZE_ODATA_CALLS = "parallelize_odata_calls"
    val ODATA_CALL_THREAD_POOL_SIZE = "odata_call_thread_pool_size"
    val COLLECTION_INTERVAL = "collection_interval"
    /**
     * One per-entity timeout key for each OData collection, matching the URI_ constants below one
     * for one, plus one for PowerShell calls; the values they name are in seconds.
     */
    val PROPERTY_TIMEOUT_FOR_APPLICATIONS_IN_SECONDS = "timeout_for_applications_in_seconds"
    val PROPERTY_TIMEOUT_FOR_APPLICATION_INSTANCES_IN_SECONDS = "timeout_for_application_instances_in_seconds"
    val PROPERTY_TIMEOUT_FOR_CATALOGS_IN_SECONDS = "timeout_for_catalogs_in_seconds"
    val PROPERTY_TIMEOUT_FOR_CONNECTIONS_IN_SECONDS = "timeout_for_connections_in_seconds"
    val PROPERTY_TIMEOUT_FOR_CONNECTION_FAILURE_LOGS_IN_SECONDS = "timeout_for_connection_failure_logs_in_seconds"
    val PROPERTY_TIMEOUT_FOR_DESKTOP_GROUPS_IN_SECONDS = "timeout_for_desktop_groups_in_seconds"
    val PROPERTY_TIMEOUT_FOR_HYPERVISORS_IN_SECONDS = "timeout_for_hypervisors_in_seconds"
    val PROPERTY_TIMEOUT_FOR_LOAD_INDEXES_IN_SECONDS = "timeout_for_load_indexes_in_seconds"
    val PROPERTY_TIMEOUT_FOR_MACHINE_FAILURE_LOGS_IN_SECONDS = "timeout_for_machine_failure_logs_in_seconds"
    val PROPERTY_TIMEOUT_FOR_MACHINES_IN_SECONDS = "timeout_for_machines_in_seconds"
    val PROPERTY_TIMEOUT_FOR_SESSIONS_IN_SECONDS = "timeout_for_sessions_in_seconds"
    val PROPERTY_TIMEOUT_FOR_USERS_IN_SECONDS = "timeout_for_users_in_seconds"
    val PROPERTY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS = "timeout_for_powershell_calls_in_seconds"
    /**
     * Separate key from the per-call PowerShell timeout above, so the two limits can be configured
     * independently.
     */
    val COARSEST_GRANULARITY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS = "coarsest_granularity_timeout_for_powershell_calls_in_seconds"
    val IGNORE_LAST_COLLECTION_TIME_PARAMETER = "ignore_last_collection_time_parameter"
    val GET_SESSION_LATENCY = "get_session_latency"
    val RETRIEVE_WINDOWS_EVENTS = "retrieve_windows_events"
    val GET_VDA_MACHINE_METRICS_REMOTELY = "get_vda_machine_metrics_remotely"
    /**
     * Instant zero of the Unix epoch; withZone changes only the zone used for display and fields,
     * not the instant, so this compares equal in time to DateTime(0L) in any zone.
     */
    val DATE_TIME_MIN = DateTime(0L).withZone(DateTimeZone.UTC)
    val LOAD_INDEX_MAXIMUM = 10000.0
    /**
     * A plain 30-second default for OData requests, with no configuration lookup behind it.
     */
    val DEFAULT_ODATA_TIMEOUT_SECONDS = 30L
    /**
     * Derived as 30 * 1000 = 30000 ms; it reads the seconds value, so it must stay declared below
     * it, because object properties are initialized in declaration order.
     */
    val DEFAULT_ODATA_TIMEOUT_MILLISECONDS = DEFAULT_ODATA_TIMEOUT_SECONDS * 1000
    /**
     * Joda-style pattern with a literal T, a 24-hour clock and whole seconds, with no fraction or
     * zone offset, so any zone has to be handled before formatting.
     */
    val ODATA_DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
    /**
     * Holds the same text as ENUM_SESSION_TYPE_DESKTOP, but the two are separate constants and can
     * be changed independently.
     */
    val BASIC_DISCOVERY_DESKTOP_TYPE = "Desktop"

    /**
     * Enumerated values of the OData API
     */
    val ENUM_CONNECTION_STATE_UNKNOWN = "Unknown"
    /**
     * Named so ENUM_DELIVERY_TYPE can reuse it and callers can compare a decoded delivery type
     * against this constant instead of a literal.
     */
    val APPS_ONLY = "AppsOnly"
    /**
     * Private because outside code needs only the decoded value from ENUM_MACHINE_ROLE; it still
     * has to be declared above that map so the map is not built with a null.
     */
    private val ENUM_MACHINE_ROLE_BOTH = "Both"
    val ENUM_MACHINE_ROLE_DELIVERY_CONTROLLER = "Ddc"
    val ENUM_SESSION_TYPE_DESKTOP = "Desktop"
    val ENUM_SESSION_TYPE_APPLICATION = "Application"
    val ENUM_POWER_STATE_OFF = "Off"
    val ENUM_POWER_STATE_ON = "On"
    val ENUM_POWER_STATE_UNKNOWN = "Unknown"
    val ENUM_POWER_STATE_UNMANAGED = "Unmanaged"
    val ENUM_WINDOWS_CONNECTION_SETTING_CODE_UNKNOWN = "Unknown"

    /**
     * Each ENUM_ map turns an integer code from the OData API into its text form; Map.get returns
     * null for a code that is absent, so callers get null, not an exception, for values outside
     * the table.
     */
    val ENUM_ALLOCATION_TYPE = mapOf(0 to "Unknown", 1 to "Static", 2 to "Random", 3 to "Permanent")
    val ENUM_APPLICATION_TYPE = mapOf(0 to "HostedOnDesktop", 1 to "InstalledOnClient")
    val ENUM_CONNECTION_FAILURE_TYPE = mapOf(0 to "None", 1 to "ClientConnectionFailure", 2 to "MachineFailure", 3 to "NoCapacityAvailable", 4 to "NoLicensesAvailable", 5 to "Configuration")
    /**
     * Code 0 reuses the shared "Unknown" constant, so a comparison with
     * ENUM_CONNECTION_STATE_UNKNOWN holds for a decoded state of 0.
     */
    val ENUM_CONNECTION_STATE = mapOf(0 to ENUM_CONNECTION_STATE_UNKNOWN, 1 to "Connected", 2 to "Disconnected", 3 to "Terminated", 4 to "PreparingSession", 5 to "Active", 6 to "Reconnecting", 7 to "NonBrokeredSession", 8 to "Other", 9 to "Pending")
    val ENUM_DELIVERY_TYPE = mapOf(0 to "DesktopsOnly", 1 to APPS_ONLY, 2 to "DesktopsAndApps")
    /**
     * The codes are sparse, in blocks 0–2, 100–113, 200–208, 300–301, 400–402 and 1000–1002, so a
     * code such as 3 or 114 decodes to null; 1002 reuses the connection-state "Unknown" string.
     */
    val ENUM_DEREGISTRATION_REASON_CODE = mapOf(0 to "AgentShutdown", 1 to "AgentSuspended", 2 to "AgentRequested", 100 to "IncompatibleVersion", 101 to "AgentAddressResolutionFailed", 102 to "AgentNotContactable", 103 to "AgentWrongActiveDirectoryOU", 104 to "EmptyRegistrationRequest",
            105 to "MissingRegistrationCapabilities", 106 to "MissingAgentVersion", 107 to "InconsistentRegistrationCapabilities", 108 to "NotLicensedForFeature", 109 to "UnsupportedCredentialSecurityVersion", 110 to "InvalidRegistrationRequest", 111 to "SingleMultiSessionMismatch",
            112 to "FunctionalLevelTooLowForCatalog", 113 to "FunctionalLevelTooLowForDesktopGroup", 200 to "PowerOff", 201 to "DesktopRestart", 202 to "DesktopRemoved", 203 to "AgentRejectedSettingsUpdate", 204 to "SendSettingsFailure", 205 to "SessionAuditFailure",
            206 to "SessionPrepareFailure", 207 to "ContactLost", 208 to "SettingsCreationFailure", 300 to "UnknownError", 301 to "BrokerRegistrationLimitReached", 400 to "None", 401 to "HypervisorReportedFailure", 402 to "HypervisorRateLimitExceeded",
            1000 to "HardRegistrationPending", 1001 to "SoftRegistered", 1002 to ENUM_CONNECTION_STATE_UNKNOWN)
    val ENUM_DESKTOP_KIND = mapOf(0 to "Private", 1 to "Shared")
    val ENUM_FUNCTIONAL_LEVEL_CODE = mapOf(0 to "Unknown", 1 to "L5", 2 to "L7", 3 to "LMAX")
    /**
     * Code 0 decodes to "Active", which is the value the "LifecycleState eq 0" filters in
     * ODATA_ENDPOINTS keep.
     */
    val ENUM_LIFECYCLE_STATE = mapOf(0 to "Active", 1 to "Deleted", 2 to "RequiresResolution", 3 to "Stub")
    val ENUM_MACHINE_FAULT_STATE_CODE = mapOf(0 to "Unknown", 1 to "None", 2 to "FailedToStart", 3 to "StuckOnBoot", 4 to "Unregistered", 5 to "MaxCapacity")
    /**
     * Codes 1 and 2 decode to the named constants above, so a role check can compare against
     * ENUM_MACHINE_ROLE_DELIVERY_CONTROLLER; a machine with code 2 decodes to "Both" and will not
     * match that constant.
     */
    val ENUM_MACHINE_ROLE = mapOf(0 to "Vda", 1 to ENUM_MACHINE_ROLE_DELIVERY_CONTROLLER, 2 to ENUM_MACHINE_ROLE_BOTH)
    val ENUM_PERSISTENT_USER_CHANGES_TYPE = mapOf(0 to "Unknown", 1 to "Discard", 2 to "OnLocal", 3 to "OnPvd")
    /**
     * The codes for Unknown, Off, On and Unmanaged reuse the ENUM_POWER_STATE_ constants, so a
     * decoded value can be compared against them directly; the other states exist only as literals
     * here.
     */
    val ENUM_POWER_STATE_CODE = mapOf(0 to ENUM_POWER_STATE_UNKNOWN, 1 to "Unavailable", 2 to ENUM_POWER_STATE_OFF, 3 to ENUM_POWER_STATE_ON, 4 to "Suspended", 5 to "TurningOn", 6 to "TurningOff", 7 to "Suspending", 8 to "Resuming", 9 to ENUM_POWER_STATE_UNMANAGED, 10 to "NotSupported")
    val ENUM_PROVISIONING_TYPE = mapOf(0 to "Unknown", 1 to "MCS", 2 to "PVS", 3 to "Manual")
    val ENUM_REGISTRATION_STATE = mapOf(0 to "Unknown", 1 to "Registered", 2 to "Unregistered")
    val ENUM_SESSION_DISCONNECT_CODE = mapOf(0 to "Unknown", 1 to "UserInitiated")
    /**
     * Codes run from 0 to 20 and then jump to 100 and 101, so 21 to 99 decode to null.
     */
    val ENUM_SESSION_FAILURE_CODE = mapOf(0 to "Unknown", 1 to "None", 2 to "SessionPreparation", 3 to "RegistrationTimeout", 4 to "ConnectionTimeout", 5 to "Licensing", 6 to "Ticketing", 7 to "Other", 8 to "GeneralFail", 9 to "MaintenanceMode", 10 to "ApplicationDisabled",
            11 to "LicenseFeatureRefused", 12 to "NoDesktopAvailable", 13 to "SessionLimitReached", 14 to "DisallowedProtocol", 15 to "ResourceUnavailable", 16 to "ActiveSessionReconnectDisabled", 17 to "NoSessionToReconnect", 18 to "SpinUpFailed", 19 to "Refused",
            20 to "ConfigurationSetFailure", 100 to "NoMachineAvailable", 101 to "MachineNotFunctional")
    val ENUM_SESSION_SUPPORT_CODE = mapOf(0 to "Unknown", 1 to "SingleSession", 2 to "MultiSession")
    /**
     * Decodes to the same two strings as ENUM_SESSION_TYPE_DESKTOP and
     * ENUM_SESSION_TYPE_APPLICATION, so either form can be used when comparing.
     */
    val ENUM_SESSION_TYPE = mapOf(0 to ENUM_SESSION_TYPE_DESKTOP, 1 to ENUM_SESSION_TYPE_APPLICATION)
    val ENUM_WINDOWS_CONNECTION_SETTING_CODE = mapOf(0 to ENUM_WINDOWS_CONNECTION_SETTING_CODE_UNKNOWN, 1 to "LogonEnabled", 2 to "Draining", 3 to "DrainingUntilRestart", 4 to "LogonDisabled")


    // Simple class names of the accepted types
    val ACCEPTED_SIMPLE_CLASS_NAMES: List<String> = ArrayList<String>(listOf(Hypervisor::class.java.getSimpleName(), Catalog::class.java.getSimpleName(),
            DesktopGroup::class.java.getSimpleName(), Desktop::class.java.getSimpleName()))

    // Names of methods to ignore
    val IGNORED_METHODS: List<String> = ArrayList<String>(listOf("toString", "sharedToString"))

    // URI endpoints of the OData API
    val URI_APPLICATIONS = "Data/Applications"
    /**
     * Paths relative to the OData service root; ODATA_ENDPOINTS below adds filter clauses to them.
     */
    val URI_APPLICATION_INSTANCES = "Data/ApplicationInstances"
    val URI_CATALOGS = "Data/Catalogs"
    val URI_CONNECTIONS = "Data/Connections"
    val URI_CONNECTION_FAILURE_LOGS = "Data/ConnectionFailureLogs"
    val URI_DESKTOP_GROUPS = "Data/DesktopGroups"
    val URI_HYPERVISORS = "Data/Hypervisors"
    val URI_LOAD_INDEXES = "Data/LoadIndexes"
    val URI_MACHINE_FAILURE_LOGS = "Data/MachineFailureLogs"
    val URI_MACHINES = "Data/Machines"
    val URI_SESSIONS = "Data/Sessions"
    val URI_USERS = "Data/Users"
    /**
     * Text placed where a value cannot be obtained, shared so every output shows the same marker.
     */
    val NOT_AVAILABLE = "N/A"
    val CONNECTION = "Connection"
    val MACHINE = "Machine"
    /**
     * Text for the exception raised when OData v1 is used off Windows; the sentence itself gives
     * the reason.
     */
    val ODATA_V1_UNAVAILABLE_WINDOWS_AUTHENTICATION_EXCEPTION_MESSAGE = "A successful connection to v1 of the OData API requires authentication through the Negotiate protocol, which is only available on Windows."


    // Tests
    val NOT_YET_SET = "NOT_YET_SET"
    val WINDOWS_AUTH_AVAILABLE_TEST = "Windows Auth is Available"


    // Event keys
    val EVENT_KEY_WINDOWS_EVENT_LOG_EVENT = "windows_event_log_event"

    // Data source key and its values
    val DATA_SOURCE_KEY = "data_source"
    /**
     * Lower-case entries so that name() yields the exact strings stored under DATA_SOURCE_KEY.
     */
    enum class DATA_SOURCE {
        aggregated,
        odata,
        powershell
    }

    // ODATA Endpoints
    enum class ODATA_ENDPOINTS {
        /**
         * Each entry's toString builds query text; \$ escapes the Kotlin template so a literal
         * $filter reaches the server. "LifecycleState eq 0" keeps only rows whose state decodes to
         * "Active" in ENUM_LIFECYCLE_STATE.
         */
        applicationsURI {
            override fun toString(): String {
                return URI_APPLICATIONS + "?\$filter=LifecycleState eq 0"
            }
        },
        /**
         * Ends with the datetime keyword, so a quoted timestamp must be appended; the filter keeps
         * instances still open (EndDate null) plus those that ended at or after that time.
         */
        applicationInstancesURI {
            override fun toString(): String {
                return URI_APPLICATION_INSTANCES + "?\$filter=EndDate eq null or EndDate ge datetime"
            }
        },
        catalogsURI {
            override fun toString(): String {
                return URI_CATALOGS + "?\$filter=LifecycleState eq 0"
            }
        },
        /**
         * Also ends at datetime and needs a timestamp appended; it selects failures on or after
         * that moment.
         */
        connectionFailureLogsURI {
            override fun toString(): String {
                return URI_CONNECTION_FAILURE_LOGS + "?\$filter=FailureDate ge datetime"
            }
        },
        /**
         * Opens a parenthesis it does not close, so the result must be assembled as
         * connectionsURI1 + timestamp + connectionsURI2; with a timestamp T this yields
         * "(DisconnectDate eq null or DisconnectDate ge datetime T) and Protocol ne null and
         * Protocol ne 'Console'".
         */
        connectionsURI1 {
            override fun toString(): String {
                return URI_CONNECTIONS + "?\$filter=(DisconnectDate eq null or DisconnectDate ge datetime"
            }
        },
        /**
         * Closing half of the connections filter, with no path of its own; on its own it is not a
         * valid query.
         */
        connectionsURI2 {
            override fun toString(): String {
                return ") and Protocol ne null and Protocol ne 'Console'"
            }
        },
        desktopGroupsURI {
            override fun toString(): String {
                return URI_DESKTOP_GROUPS + "?\$filter=LifecycleState eq 0"
            }
        },
        hypervisorsURI {
            override fun toString(): String {
                return URI_HYPERVISORS + "?\$filter=LifecycleState eq 0"
            }
        },
        /**
         * Filters on creation time rather than lifecycle state, so only load-index records created
         * at or after the appended timestamp are returned.
         */
        loadIndexesURI {
            override fun toString(): String {
                return URI_LOAD_INDEXES + "?\$filter=CreatedDate ge datetime"
            }
        },
        machineFailureLogsURI {
            override fun toString(): String {
                return URI_MACHINE_FAILURE_LOGS + "?\$filter=FailureEndDate ge datetime"
            }
        },
        machinesURI {
            override fun toString(): String {
                return URI_MACHINES + "?\$filter=LifecycleState eq 0"
            }
        },
        /**
         * Same open-or-recent rule as the application-instance filter: sessions with no EndDate,
         * or one at or after the appended timestamp.
         */
        sessionsURI {
            override fun toString(): String {
                return URI_SESSIONS + "?\$filter=EndDate eq null or EndDate ge datetime"
            }
        },
        /**
         * The only entry with no filter, so every user row is requested on each call.
         */
        usersURI {
            override fun toString(): String {
                return URI_USERS
            }
        }
    }

    // WMI property names

    val NAME = "Name"
    /**
     * WMI property names, shared by the PowerShell commands and the metric arrays below so both
     * use identical spellings.
     */
    val SESSION_ID = "SessionID"
    val ROUNDTRIP_TIME = "RoundtripTime"
    val LATENCY_LAST_RECORDED = "LatencyLastRecorded"
    val LATENCY_SESSION_AVERAGE = "LatencySessionAverage"
    val SESSION_KEY = "SessionKey"
    val STATION_NAME = "StationName"
    val NUMBEROFLOGICALPROCESSORS = "NumberOfLogicalProcessors"
    val SIZE = "Size"
    val FREESPACE = "FreeSpace"
    val TOTALPHYSICALMEMORY = "TotalPhysicalMemory"
    val CURRENTDISKQUEUELENGTH = "CurrentDiskQueueLength"
    val DISKTRANSFERSPERSEC = "DiskTransfersPersec"

    /**
     * Entry names act as identifiers while toString gives the display label; valueOf matches the
     * entry name, so passing a label such as "DDC Machine" throws.
     */
    enum class RESOURCE_TYPES {
        xen_desktop_application {
            override fun toString(): String {
                return "Application"
            }
        },
        xen_desktop_application_instance {
            override fun toString(): String {
                return "Application Instance"
            }
        },
        xen_desktop_catalog {
            override fun toString(): String {
                return "Catalog"
            }
        },
        xen_desktop_ddc_machine {
            override fun toString(): String {
                return "DDC Machine"
            }
        },
        xen_desktop_delivery_group {
            override fun toString(): String {
                return "Delivery Group"
            }
        },
        xen_desktop_desktop {
            override fun toString(): String {
                return "Desktop"
            }
        },
        xen_desktop_hypervisor {
            override fun toString(): String {
                return "Hypervisor"
            }
        },
        xen_desktop_session {
            override fun toString(): String {
                return "Session"
            }
        },
        xen_desktop_site {
            override fun toString(): String {
                return "Site"
            }
        },
        xen_desktop_user {
            override fun toString(): String {
                return "User"
            }
        },
        xen_desktop_vda_machine {
            override fun toString(): String {
                return "VDA Machine"
            }
        }
    }

    // Metric property groups queried through PowerShell
    val LATENCY_METRIC_ARRAY = arrayOf(LATENCY_LAST_RECORDED, LATENCY_SESSION_AVERAGE, ROUNDTRIP_TIME)
    /**
     * Groups property names by the WMI source that returns them; ROUNDTRIP_TIME in the latency
     * group comes from the citrix_euem_RoundTrip query, not from the ICA session query.
     */
    val MACHINE_METRIC_ARRAY = arrayOf(NAME, NUMBEROFLOGICALPROCESSORS, TOTALPHYSICALMEMORY)
    val PERFORMANCE_METRIC_ARRAY = arrayOf(CURRENTDISKQUEUELENGTH, DISKTRANSFERSPERSEC)
    val LOGICAL_METRIC_ARRAY = arrayOf(SIZE, FREESPACE)

    /**
     * Each entry's toString is a complete gwmi command; the "\\" escapes become single
     * backslashes, giving namespaces such as root\cimv2, and the $ templates insert the property
     * constants when toString is called.
     */
    enum class POWERSHELL_ENDPOINTS {
        Win32_PerfFormattedData_CitrixICA_ICASession {
            override fun toString(): String {
                return "gwmi -namespace root\\cimv2 -class Win32_PerfFormattedData_CitrixICA_ICASession " +
                        "-property $NAME,$LATENCY_LAST_RECORDED,$LATENCY_SESSION_AVERAGE"
            }
        },
        citrix_euem_RoundTrip {
            override fun toString(): String {
                return "gwmi -namespace root\\citrix\\euem -class citrix_euem_RoundTrip -property " +
                        "$SESSION_ID,$ROUNDTRIP_TIME"
            }
        },
        Citrix_Sessions {
            override fun toString(): String {
                return "gwmi -namespace root\\citrix\\hdx -class Citrix_Sessions " +
                        "-property $SESSION_KEY,$SESSION_ID,$STATION_NAME"
            }
        },
        Win32_LogicalDisk {
            // The -filter argument is wrapped in escaped quotes so the clause reaches PowerShell
            // as one quoted string; only disks matching that DriveType value come back.
            override fun toString(): String {
                return "gwmi -namespace root\\cimv2 -class Win32_LogicalDisk -filter \"DriveType=3\" -property " +
                        "$NAME, $SIZE, $FREESPACE"
            }
        },
        Win32_ComputerSystem {
            override fun toString(): String {
                return "gwmi -namespace root\\cimv2 -class Win32_ComputerSystem -property " +
                        "$NAME, $NUMBEROFLOGICALPROCESSORS, $TOTALPHYSICALMEMORY"
            }
        },
        Win32_PerfFormattedData_PerfDisk_PhysicalDisk {
            // Returns the same two counters as PERFORMANCE_METRIC_ARRAY plus the instance name,
            // listed in a different order than the array.
            override fun toString(): String {
                return "gwmi -namespace root\\cimv2 -class Win32_PerfFormattedData_PerfDisk_PhysicalDisk -property " +
                        "$NAME, $DISKTRANSFERSPERSEC, $CURRENTDISKQUEUELENGTH"
            }
        }
    }
}

/*
 * Converts lists of OData entities from the Olingo client into HashMaps of typed XenDesktop
 * resources, with one converter per resource kind and a final step that derives desktops from
 * desktop groups. Each converter reads the properties it needs by name through the private
 * helpers, which turn a property value into text and then parse it as a String, Int, Long, Boolean
 * or UTC DateTime. It then skips any entity without a usable key and stores the rest under that
 * key, so a later entity with the same key replaces an earlier one. A missing number or flag
 * becomes null and a missing date becomes XenDesktopConstants.DATE_TIME_MIN, while the strings
 * passed with !! throw and abort the whole conversion. getDesktops consumes the map returned by
 * getDesktopGroups, so that call must come first.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import org.apache.olingo.client.api.domain.ClientEntity
import org.apache.olingo.client.api.domain.ClientProperty
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import com.garterel.citrix.xendesktop.types.Application
import com.garterel.citrix.xendesktop.types.ApplicationInstance
import com.garterel.citrix.xendesktop.types.Catalog
import com.garterel.citrix.xendesktop.types.Connection
import com.garterel.citrix.xendesktop.types.ConnectionFailureLog
import com.garterel.citrix.xendesktop.types.Desktop
import com.garterel.citrix.xendesktop.types.DesktopGroup
import com.garterel.citrix.xendesktop.types.Hypervisor
import com.garterel.citrix.xendesktop.types.LoadIndex
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.citrix.xendesktop.types.MachineFailureLog
import com.garterel.citrix.xendesktop.types.Session
import com.garterel.citrix.xendesktop.types.User

object EntityToResourceHelper {

    /**
     * Keys applications by their string Id and skips entities whose Id is null or empty. Name,
     * PublishedName and AdminFolder must be present on every kept entity, or the !! below throws a
     * NullPointerException and the whole conversion fails.
     */
    fun getApplications(entities: List<ClientEntity>): HashMap<String, Application> {

        val applications = hashMapOf<String, Application>()

        entities.forEach { entity ->

            val id = getString(entity.getProperty("Id"))
            val name = getString(entity.getProperty("Name"))
            val publishedName = getString(entity.getProperty("PublishedName"))
            val applicationType = getInteger(entity.getProperty("ApplicationType"))
            val enabled = getBoolean(entity.getProperty("Enabled"))
            val adminFolder = getString(entity.getProperty("AdminFolder"))
            val lifecycleState = getInteger(entity.getProperty("LifecycleState"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))
            val modifiedDate = getDateTime(entity.getProperty("ModifiedDate"))

            // Every property above has already been parsed at this point, so a malformed number or
            // date throws even on an entity that this check would otherwise skip.
            if (id == null || id.isEmpty()) { return@forEach }

            // Indexing assignment overwrites, so if two entities share an Id the one later in the
            // list wins.
            applications[id] = Application(
                id,
                name!!,
                publishedName!!,
                applicationType,
                enabled,
                adminFolder!!,
                lifecycleState,
                createdDate,
                modifiedDate
            )
        }
        return applications
    }

    /**
     * Keys instances by the Long Id. Only a null Id is skipped, and getLong already maps an empty
     * value to null, so Id 0 is kept as a normal key. ApplicationId and SessionKey are asserted
     * non-null.
     */
    fun getApplicationInstances(entities: List<ClientEntity>): HashMap<Long, ApplicationInstance> {

        val applicationInstances = hashMapOf<Long, ApplicationInstance>()

        // The loop@ label makes return@loop end only the current lambda call and move on to the
        // next entity, not return from the function.
        entities.forEach loop@{ entity ->

            val id = getLong(entity.getProperty("Id"))
            val applicationId = getString(entity.getProperty("ApplicationId"))
            val sessionKey = getString(entity.getProperty("SessionKey"))
            val startDate = getDateTime(entity.getProperty("StartDate"))
            val endDate = getDateTime(entity.getProperty("EndDate"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))
            val modifiedDate = getDateTime(entity.getProperty("ModifiedDate"))

            // A missing or empty Id gives null and skips the entity, while a non-numeric Id has
            // already thrown NumberFormatException inside getLong.
            if (id == null) { return@loop }

            applicationInstances[id] = ApplicationInstance(
                id,
                applicationId!!,
                sessionKey!!,
                startDate,
                endDate,
                createdDate,
                modifiedDate
            )
        }
        return applicationInstances
    }

    /**
     * Keys connections by Long Id. The eight string fields passed with !! below must all be
     * present for every entity that has an Id, while every date falls back to DATE_TIME_MIN and
     * every number falls back to null.
     */
    fun getConnections(entities: List<ClientEntity>): HashMap<Long, Connection> {

        val connections = hashMapOf<Long, Connection>()

        entities.forEach loop@{ entity ->

            val id = getLong(entity.getProperty("Id"))
            val clientName = getString(entity.getProperty("ClientName"))
            val clientAddress = getString(entity.getProperty("ClientAddress"))
            val clientVersion = getString(entity.getProperty("ClientVersion"))
            val connectedViaHostName = getString(entity.getProperty("ConnectedViaHostName"))
            val connectedViaIpAddress = getString(entity.getProperty("ConnectedViaIPAddress"))
            val launchedViaHostName = getString(entity.getProperty("LaunchedViaHostName"))
            val launchedViaIpAddress = getString(entity.getProperty("LaunchedViaIPAddress"))
            val isReconnect = getBoolean(entity.getProperty("IsReconnect"))
            val isSecureIca = getBoolean(entity.getProperty("IsSecureIca"))
            val protocol = getString(entity.getProperty("Protocol"))
            val logOnStartDate = getDateTime(entity.getProperty("LogOnStartDate"))
            val logOnEndDate = getDateTime(entity.getProperty("LogOnEndDate"))
            // Durations and the disconnect code are read as Long here, but AuthenticationDuration
            // is read as Int, so a value above Int.MAX_VALUE throws only for that field.
            val brokeringDuration = getLong(entity.getProperty("BrokeringDuration"))
            val brokeringDate = getDateTime(entity.getProperty("BrokeringDate"))
            val disconnectCode = getLong(entity.getProperty("DisconnectCode"))
            val disconnectDate = getDateTime(entity.getProperty("DisconnectDate"))
            val vmStartStartDate = getDateTime(entity.getProperty("VMStartStartDate"))
            val vmStartEndDate = getDateTime(entity.getProperty("VMStartEndDate"))
            val clientSessionValidateDate = getDateTime(entity.getProperty("ClientSessionValidateDate"))
            val serverSessionValidateDate = getDateTime(entity.getProperty("ServerSessionValidateDate"))
            val establishmentDate = getDateTime(entity.getProperty("EstablishmentDate"))
            val hdxStartDate = getDateTime(entity.getProperty("HdxStartDate"))
            val hdxEndDate = getDateTime(entity.getProperty("HdxEndDate"))
            val authenticationDuration = getInteger(entity.getProperty("AuthenticationDuration"))
            val gpoStartDate = getDateTime(entity.getProperty("GpoStartDate"))
            val gpoEndDate = getDateTime(entity.getProperty("GpoEndDate"))
            val logOnScriptsStartDate = getDateTime(entity.getProperty("LogOnScriptsStartDate"))
            val logOnScriptsEndDate = getDateTime(entity.getProperty("LogOnScriptsEndDate"))
            val profileLoadStartDate = getDateTime(entity.getProperty("ProfileLoadStartDate"))
            val profileLoadEndDate = getDateTime(entity.getProperty("ProfileLoadEndDate"))
            val interactiveStartDate = getDateTime(entity.getProperty("InteractiveStartDate"))
            val interactiveEndDate = getDateTime(entity.getProperty("InteractiveEndDate"))
            val sessionKey = getString(entity.getProperty("SessionKey"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))
            val modifiedDate = getDateTime(entity.getProperty("ModifiedDate"))

            // Same skip rule as the other Long-keyed converters: only a null Id, meaning absent or
            // empty, is dropped.
            if (id == null) { return@loop }

            // The argument order must match the Connection constructor exactly. Many neighbours
            // share a type (DateTime, String), so swapped arguments would still compile.
            connections[id] = Connection(
                id,
                clientName!!,
                clientAddress!!,
                clientVersion!!,
                connectedViaHostName!!,
                connectedViaIpAddress!!,
                launchedViaHostName!!,
                launchedViaIpAddress!!,
                isReconnect,
                isSecureIca,
                protocol!!,
                logOnStartDate,
                logOnEndDate,
                brokeringDuration,
                brokeringDate,
                disconnectCode,
                disconnectDate,
                vmStartStartDate,
                vmStartEndDate,
                clientSessionValidateDate,
                serverSessionValidateDate,
                establishmentDate,
                hdxStartDate,
                hdxEndDate,
                authenticationDuration,
                gpoStartDate,
                gpoEndDate,
                logOnScriptsStartDate,
                logOnScriptsEndDate,
                profileLoadStartDate,
                profileLoadEndDate,
                interactiveStartDate,
                interactiveEndDate,
                sessionKey!!,
                createdDate,
                modifiedDate
            )
        }
        return connections
    }

    /**
     * Keys machines by string Id and keeps an entity only when both Id and Name are non-empty.
     * DnsName and OSType are asserted non-null, and all other string fields stay nullable.
     */
    fun getMachines(entities: List<ClientEntity>): HashMap<String, Machine> {

        val machines = hashMapOf<String, Machine>()

        entities.forEach { entity ->

            val id = getString(entity.getProperty("Id"))
            val sid = getString(entity.getProperty("Sid"))
            val name = getString(entity.getProperty("Name"))
            val dnsName = getString(entity.getProperty("DnsName"))
            val lifecycleState = getInteger(entity.getProperty("LifecycleState"))
            val ipAddress = getString(entity.getProperty("IPAddress"))
            val hostedMachineId = getString(entity.getProperty("HostedMachineId"))
            val hostingServerName = getString(entity.getProperty("HostingServerName"))
            val hostedMachineName = getString(entity.getProperty("HostedMachineName"))
            val isAssigned = getBoolean(entity.getProperty("IsAssigned"))
            val isInMaintenanceMode = getBoolean(entity.getProperty("IsInMaintenanceMode"))
            val isPendingUpdate = getBoolean(entity.getProperty("IsPendingUpdate"))
            val agentVersion = getString(entity.getProperty("AgentVersion"))
            val associatedUserFullNames = getString(entity.getProperty("AssociatedUserFullNames"))
            val associatedUserNames = getString(entity.getProperty("AssociatedUserNames"))
            val associatedUserUpns = getString(entity.getProperty("AssociatedUserUPNs"))
            val currentRegistrationState = getInteger(entity.getProperty("CurrentRegistrationState"))
            val registrationStateChangeDate = getDateTime(entity.getProperty("RegistrationStateChangeDate"))
            val lastDeregisteredCode = getInteger(entity.getProperty("LastDeregisteredCode"))
            val lastDeregisteredDate = getDateTime(entity.getProperty("LastDeregisteredDate"))
            val currentPowerState = getInteger(entity.getProperty("CurrentPowerState"))
            val currentSessionCount = getInteger(entity.getProperty("CurrentSessionCount"))
            val controllerDnsName = getString(entity.getProperty("ControllerDnsName"))
            val poweredOnDate = getDateTime(entity.getProperty("PoweredOnDate"))
            val powerStateChangeDate = getDateTime(entity.getProperty("PowerStateChangeDate"))
            val functionalLevel = getInteger(entity.getProperty("FunctionalLevel"))
            val failureDate = getDateTime(entity.getProperty("FailureDate"))
            val windowsConnectionSetting = getInteger(entity.getProperty("WindowsConnectionSetting"))
            val isPreparing = getBoolean(entity.getProperty("IsPreparing"))
            val faultState = getInteger(entity.getProperty("FaultState"))
            val osType = getString(entity.getProperty("OSType"))
            // Read as Long, unlike the other numeric machine fields, which are Int.
            val currentLoadIndexId = getLong(entity.getProperty("CurrentLoadIndexId"))
            val catalogId = getString(entity.getProperty("CatalogId"))
            val desktopGroupId = getString(entity.getProperty("DesktopGroupId"))
            val hypervisorId = getString(entity.getProperty("HypervisorId"))
            val hash = getString(entity.getProperty("Hash"))
            val machineRole = getInteger(entity.getProperty("MachineRole"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))
            val modifiedDate = getDateTime(entity.getProperty("ModifiedDate"))

            // After this check the compiler smart-casts name to non-null String, which is why name
            // is passed below without !!.
            if (id == null || id.isEmpty() || name == null || name.isEmpty()) { return@forEach }

            // Only dnsName and osType carry !!, so an entity lacking either throws even though it
            // passed the Id and Name check.
            machines[id] = Machine(
                id,
                sid,
                name,
                dnsName!!,
                lifecycleState,
                ipAddress,
                hostedMachineId,
                hostingServerName,
                hostedMachineName,
                isAssigned,
                isInMaintenanceMode,
                isPendingUpdate,
                agentVersion,
                associatedUserFullNames,
                associatedUserNames,
                associatedUserUpns,
                currentRegistrationState,
                registrationStateChangeDate,
                lastDeregisteredCode,
                lastDeregisteredDate,
                currentPowerState,
                currentSessionCount,
                controllerDnsName,
                poweredOnDate,
                powerStateChangeDate,
                functionalLevel,
                failureDate,
                windowsConnectionSetting,
                isPreparing,
                faultState,
                osType!!,
                currentLoadIndexId,
                catalogId,
                desktopGroupId,
                hypervisorId,
                hash,
                machineRole,
                createdDate,
                modifiedDate
            )
        }
        return machines
    }

    /**
     * Keys catalogs by string Id. Name and ProvisioningSchemeId are required by the !! below, so a
     * catalog without a provisioning scheme id aborts the conversion.
     */
    fun getCatalogs(entities: List<ClientEntity>): HashMap<String, Catalog> {

        val catalogs = hashMapOf<String, Catalog>()

        entities.forEach { entity ->

            val id = getString(entity.getProperty("Id"))
            val name = getString(entity.getProperty("Name"))
            val lifecycleState = getInteger(entity.getProperty("LifecycleState"))
            val provisioningType = getInteger(entity.getProperty("ProvisioningType"))
            val persistentUserChanges = getInteger(entity.getProperty("PersistentUserChanges"))
            val machinePhysical = getBoolean(entity.getProperty("IsMachinePhysical"))
            val allocationType = getInteger(entity.getProperty("AllocationType"))
            val sessionSupport = getInteger(entity.getProperty("SessionSupport"))
            val provisioningSchemeId = getString(entity.getProperty("ProvisioningSchemeId"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))
            val modifiedDate = getDateTime(entity.getProperty("ModifiedDate"))

            if (id == null || id.isEmpty()) { return@forEach }

            // put behaves like the indexing assignment used elsewhere: a duplicate Id replaces the
            // earlier catalog.
            catalogs.put(id, Catalog(
                id,
                name!!,
                lifecycleState,
                provisioningType,
                persistentUserChanges,
                machinePhysical,
                allocationType,
                sessionSupport,
                provisioningSchemeId!!,
                createdDate,
                modifiedDate
            ))
        }
        return catalogs
    }

    /**
     * Keys load indexes by Long Id. Unlike most converters, it reads no ModifiedDate, and
     * MachineId is the only required string.
     */
    fun getLoadIndexes(entities: List<ClientEntity>): HashMap<Long, LoadIndex> {

        val loadIndexes = hashMapOf<Long, LoadIndex>()

        entities.forEach loop@{ entity ->
            val id = getLong(entity.getProperty("Id"))
            // The six metrics are parsed as Int, so any of them above the Int range, or written
            // with a decimal point, throws NumberFormatException.
            val effectiveLoadIndex = getInteger(entity.getProperty("EffectiveLoadIndex"))
            val cpu = getInteger(entity.getProperty("Cpu"))
            val memory = getInteger(entity.getProperty("Memory"))
            val disk = getInteger(entity.getProperty("Disk"))
            val network = getInteger(entity.getProperty("Network"))
            val sessionCount = getInteger(entity.getProperty("SessionCount"))
            val machineId = getString(entity.getProperty("MachineId"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))

            if (id == null) { return@loop }

            loadIndexes[id] = LoadIndex(
                id,
                effectiveLoadIndex,
                cpu,
                memory,
                disk,
                network,
                sessionCount,
                machineId!!,
                createdDate
            )
        }
        return loadIndexes
    }

    /**
     * Keys desktop groups by string Id and requires Name. The result is the input expected by
     * getDesktops.
     */
    fun getDesktopGroups(entities: List<ClientEntity>): HashMap<String, DesktopGroup> {

        val desktopGroups = hashMapOf<String, DesktopGroup>()

        entities.forEach { entity ->

            val id = getString(entity.getProperty("Id"))
            val name = getString(entity.getProperty("Name"))
            val isRemotePc = getBoolean(entity.getProperty("IsRemotePC"))
            val desktopKind = getInteger(entity.getProperty("DesktopKind"))
            val lifecycleState = getInteger(entity.getProperty("LifecycleState"))
            val sessionSupport = getInteger(entity.getProperty("SessionSupport"))
            // DeliveryType is stored here as a nullable Int.
            val deliveryType = getInteger(entity.getProperty("DeliveryType"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))
            val modifiedDate = getDateTime(entity.getProperty("ModifiedDate"))

            if (id == null || id.isEmpty()) { return@forEach }

            desktopGroups[id] = DesktopGroup(
                id,
                name!!,
                isRemotePc,
                desktopKind,
                lifecycleState,
                sessionSupport,
                deliveryType,
                createdDate,
                modifiedDate
            )
        }
        return desktopGroups
    }

    /**
     * Keys hypervisors by string Id. Name is the only required string.
     */
    fun getHypervisors(entities: List<ClientEntity>): HashMap<String, Hypervisor> {

        val hypervisors = hashMapOf<String, Hypervisor>()

        entities.forEach { entity ->

            val id = getString(entity.getProperty("Id"))
            val name = getString(entity.getProperty("Name"))
            val lifecycleState = getInteger(entity.getProperty("LifecycleState"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))
            val modifiedDate = getDateTime(entity.getProperty("ModifiedDate"))

            if (id == null || id.isEmpty()) { return@forEach }

            hypervisors[id] = Hypervisor(
                id,
                name!!,
                lifecycleState,
                createdDate,
                modifiedDate
            )
        }
        return hypervisors
    }

    /**
     * Keys machine failure records by Long Id, and MachineId is required. Failure start and end
     * dates fall back to DATE_TIME_MIN when absent, so an open failure cannot be told apart by
     * null.
     */
    fun getMachineFailureLogs(entities: List<ClientEntity>): HashMap<Long, MachineFailureLog> {

        val machineFailureLogs = hashMapOf<Long, MachineFailureLog>()

        entities.forEach loop@{ entity ->

            val id = getLong(entity.getProperty("Id"))
            val machineId = getString(entity.getProperty("MachineId"))
            val failureStartDate = getDateTime(entity.getProperty("FailureStartDate"))
            val failureEndDate = getDateTime(entity.getProperty("FailureEndDate"))
            val faultState = getInteger(entity.getProperty("FaultState"))
            val lastDeregisteredCode = getInteger(entity.getProperty("LastDeregisteredCode"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))
            val modifiedDate = getDateTime(entity.getProperty("ModifiedDate"))

            if (id == null) { return@loop }

            machineFailureLogs[id] = MachineFailureLog(
                id,
                machineId!!,
                failureStartDate,
                failureEndDate,
                faultState,
                lastDeregisteredCode,
                createdDate,
                modifiedDate
            )
        }
        return machineFailureLogs
    }

    /**
     * Keys sessions by the SessionKey string rather than an Id, and skips entities where it is
     * null or empty. MachineId is required, and a missing IsAnonymous becomes false instead of
     * null.
     */
    fun getSessions(entities: List<ClientEntity>): HashMap<String, Session> {

        val sessions = hashMapOf<String, Session>()

        entities.forEach loop@{ entity ->

            val sessionKey = getString(entity.getProperty("SessionKey"))
            val startDate = getDateTime(entity.getProperty("StartDate"))
            val logOnDuration = getInteger(entity.getProperty("LogOnDuration"))
            val endDate = getDateTime(entity.getProperty("EndDate"))
            val exitCode = getInteger(entity.getProperty("ExitCode"))
            val failureDate = getDateTime(entity.getProperty("FailureDate"))
            val connectionState = getInteger(entity.getProperty("ConnectionState"))
            val connectionStateChangeDate = getDateTime(entity.getProperty("ConnectionStateChangeDate"))
            val lifecycleState = getInteger(entity.getProperty("LifecycleState"))
            // CurrentConnectionId and UserId are Long, the same key type used by getConnections
            // and getUsers.
            val currentConnectionId = getLong(entity.getProperty("CurrentConnectionId"))
            val userId = getLong(entity.getProperty("UserId"))
            val machineId = getString(entity.getProperty("MachineId"))
            val sessionType = getInteger(entity.getProperty("SessionType"))
            val isAnonymous = getBoolean(entity.getProperty("IsAnonymous"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))
            val modifiedDate = getDateTime(entity.getProperty("ModifiedDate"))

            // Uses the loop@ label even though the key is a String, so it skips the entity the
            // same way return@forEach does in the String-keyed converters.
            if (sessionKey == null || sessionKey.isEmpty()) { return@loop }

            // IsAnonymous is the only Boolean here given a default, with null mapped to false
            // through the elvis operator.
            sessions[sessionKey] = Session(
                sessionKey,
                startDate,
                logOnDuration,
                endDate,
                exitCode,
                failureDate,
                connectionState,
                connectionStateChangeDate,
                lifecycleState,
                currentConnectionId,
                userId,
                machineId!!,
                sessionType,
                isAnonymous ?: false,
                createdDate,
                modifiedDate
            )
        }
        return sessions
    }

    /**
     * Keys users by Long Id. Sid, Upn, UserName, FullName and Domain are all asserted non-null, so
     * a user record lacking any one of them, such as an empty UPN sent as null, aborts the
     * conversion.
     */
    fun getUsers(entities: List<ClientEntity>): HashMap<Long, User> {

        val users = hashMapOf<Long, User>()

        entities.forEach loop@{ entity ->

            val id = getLong(entity.getProperty("Id"))
            val sid = getString(entity.getProperty("Sid"))
            val upn = getString(entity.getProperty("Upn"))
            val userName = getString(entity.getProperty("UserName"))
            val fullName = getString(entity.getProperty("FullName"))
            val domain = getString(entity.getProperty("Domain"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))
            val modifiedDate = getDateTime(entity.getProperty("ModifiedDate"))

            if (id == null) { return@loop }

            users[id] = User(
                id,
                sid!!,
                upn!!,
                userName!!,
                fullName!!,
                domain!!,
                createdDate,
                modifiedDate
            )
        }
        return users
    }

    /**
     * Keys connection failure records by Long Id, and SessionKey is required. The failure value is
     * kept as a nullable Int.
     */
    fun getConnectionFailureLogs(entities: List<ClientEntity>): HashMap<Long, ConnectionFailureLog> {

        val connectionFailureLogs = hashMapOf<Long, ConnectionFailureLog>()

        entities.forEach loop@{ entity ->

            val id = getLong(entity.getProperty("Id"))
            val sessionKey = getString(entity.getProperty("SessionKey"))
            val failureDate = getDateTime(entity.getProperty("FailureDate"))
            val connectionFailureEnumValue = getInteger(entity.getProperty("ConnectionFailureEnumValue"))
            val createdDate = getDateTime(entity.getProperty("CreatedDate"))
            val modifiedDate = getDateTime(entity.getProperty("ModifiedDate"))

            if (id == null) { return@loop }

            connectionFailureLogs[id] = ConnectionFailureLog(
                id,
                sessionKey!!,
                failureDate,
                connectionFailureEnumValue,
                createdDate,
                modifiedDate
            )
        }
        return connectionFailureLogs
    }

    /**
     * Returns null when the property is absent or its value is null. An empty string is returned
     * as is, and callers check that case themselves.
     */
    private fun getString(property: ClientProperty?): String? {
        return property?.value?.toString()
    }

    /**
     * Never returns null. An absent or empty value maps to the DATE_TIME_MIN sentinel, and
     * anything else is parsed in UTC against a pattern built from the text itself.
     */
    private fun getDateTime(property: ClientProperty?): DateTime {

        val dateStr = property?.value?.toString()
        // Both an absent property and an empty string yield the sentinel, so callers cannot tell
        // them apart.
        if(dateStr == null || dateStr.isEmpty()) {
            return XenDesktopConstants.DATE_TIME_MIN
        }

        // The base pattern comes from XenDesktopConstants. A fraction part, if present, is
        // appended after it, so the base must match the text before the period.
        var pattern = XenDesktopConstants.ODATA_DATETIME_PATTERN
        // Only values containing a period get a fraction pattern, and values without one are
        // parsed with the base pattern alone.
        if(dateStr.contains(".")) {
            pattern += "."

            // one fraction digit per character from the period up to (not including) the last character
            val index = dateStr.indexOf(".")
            // Example: a tail of ".123Z" gives index at the period and drops the final character,
            // so ms is ".123", four characters, and four S letters are appended after the literal
            // period.
            val ms = dateStr.substring(index, dateStr.length - 1)
            for (j in 0 until ms.length) {
                pattern += "S"
            }
        }

        // The formatter is built on each call because the pattern depends on the length of each
        // input.
        val formatter = DateTimeFormat.forPattern(pattern)
        // withZone(UTC) makes the returned DateTime use the UTC zone. Text that does not match the
        // pattern makes parseDateTime throw IllegalArgumentException, which ends the calling
        // converter.
        return formatter.withZone(DateTimeZone.UTC).parseDateTime(dateStr)
    }

    /**
     * Absent or empty gives null, and any other text must be a valid Int.
     */
    private fun getInteger(property: ClientProperty?): Int? {
        val str = property?.value?.toString()
        if(str == null || str.isEmpty()) {
            return null
        }
        // toInt throws NumberFormatException for non-digits, for decimals such as "1.5", and for
        // out-of-range values such as "3000000000".
        return str.toInt()
    }

    /**
     * Same rules as getInteger, but with the 64-bit Long range.
     */
    private fun getLong(property: ClientProperty?): Long? {
        val str = property?.value?.toString()
        if(str == null || str.isEmpty()) {
            return null
        }
        // Throws NumberFormatException on text that is not a whole number within the Long range.
        return str.toLong()
    }

    /**
     * Absent or empty gives null; otherwise the text is parsed as a Boolean.
     */
    private fun getBoolean(property: ClientProperty?): Boolean? {
        val str = property?.value?.toString()
        if(str == null || str.isEmpty()) {
            return null
        }
        // parseBoolean never throws: it returns true only for "true" in any letter case, and any
        // other text, such as "1" or "yes", gives false.
        return java.lang.Boolean.parseBoolean(str)
    }

    /**
     * Builds one Desktop per desktop group, keyed by the group id, leaving out groups whose
     * deliveryTypeEnum is APPS_ONLY. An empty input map gives an empty result.
     */
    fun getDesktops(desktopGroups: HashMap<String, DesktopGroup>): HashMap<String, Desktop> {
        val desktops = hashMapOf<String, Desktop>()

        // The APPS_ONLY comparison ignores case, because equals is called with ignoreCase set to
        // true. Each Desktop gets the group's name and id, and since ids are unique map keys no
        // desktop is overwritten.
        desktopGroups.values
            .asSequence()
            .filterNot { it.deliveryTypeEnum.equals(XenDesktopConstants.APPS_ONLY, true) }
            .map { Desktop(it.name, it.id) }
            .forEach { desktops[it.id] = it }

        return desktops
    }
}

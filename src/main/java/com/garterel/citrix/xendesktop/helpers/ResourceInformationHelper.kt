/*
 * Turns the collections held in a ResultSet into lists of metrics keyed by resource ID, with one
 * builder per resource kind, each using that kind's ResourceDefinition to create metrics. Every
 * builder passes raw field values through the overloaded private getMetric helpers. These return
 * null for a null or empty string, a null Boolean or Int, or a date equal to DATE_TIME_MIN.
 * filterNotNull then drops those, so each list holds only the fields that carry a value. Separate
 * string helpers turn camelCase or snake_case names into spaced labels and finish with a shared
 * pass of acronym substitutions. The object keeps no mutable state, so calls can come in any
 * order.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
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
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.exuno.definition.ResourceDefinition
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.IMetric
import org.joda.time.DateTime

/**
 * Stateless singleton; every builder reads only its ResultSet argument and returns a fresh
 * HashMap, so repeated calls never share output.
 */
object ResourceInformationHelper {
    /**
     * Metric type under which both the VDA and DDC builders record a machine's DNS name; it is
     * public while the other metric types are inline literals.
     */
    val MACHINE_DNS_NAME_KEY = "DnsName"

    /**
     * Keys the output by the map key of nonDdcMachines rather than by machine.id. The getMetric
     * overload for each field is chosen at compile time from the property's declared type. For
     * example, a machine with a null dnsName and isAssigned false gets no DnsName metric but does
     * get IsAssigned, since only null is skipped for booleans.
     */
    fun getVdaMachineIdToResourceInformation(resultSet: ResultSet): HashMap<String, ArrayList<IMetric>>  {
        val output = hashMapOf<String, ArrayList<IMetric>>()
        val def = VDAMachineDefinition.DEFINITION
        // Each entry is built as a List with possible null gaps, compacted by filterNotNull, then
        // spread into a new ArrayList. The field order here is the order of the resulting metrics.
        resultSet.nonDdcMachines.forEach { (machineId, machine) ->
            output[machineId] = arrayListOf<IMetric>(*listOf(
                getMetric(def, "Id", machine.id),
                getMetric(def, MACHINE_DNS_NAME_KEY, machine.dnsName),
                getMetric(def, "LifecycleState", machine.lifecycleStateEnum),

                getMetric(def, "IPAddress", machine.ipAddress),

                getMetric(def, "HostingServerName", machine.hostingServerName),

                getMetric(def, "IsAssigned", machine.isAssigned),
                getMetric(def, "IsInMaintenanceMode", machine.isInMaintenanceMode),
                getMetric(def, "IsPendingUpdate", machine.isPendingUpdate),
                getMetric(def, "IsPreparing", machine.isPreparing),

                getMetric(def, "AgentVersion", machine.agentVersion),
                getMetric(def, "CurrentRegistrationState", machine.currentRegistrationStateEnum),
                getMetric(def, "LastDeregisteredCode", machine.lastDeregisteredCodeEnum),
                getMetric(def, "CurrentPowerState", machine.currentPowerStateEnum),
                getMetric(def, "CurrentSessionCount", machine.currentSessionCount),

                getMetric(def, "ControllerDnsName", machine.controllerDnsName),
                getMetric(def, "FunctionalLevel", machine.functionalLevelEnum),
                getMetric(def, "WindowsConnectionSetting", machine.windowsConnectionSettingEnum),
                getMetric(def, "FaultState", machine.faultStateEnum),
                getMetric(def, "OSType", machine.osType),
                getMetric(def, "MachineRole", machine.machineRoleEnum),

                getMetric(def, "delivery_group_id", machine.desktopGroupId),
                getMetric(def, "CatalogId", machine.catalogId),
                getMetric(def, "HypervisorId", machine.hypervisorId)
            ).filterNotNull().toTypedArray())
        }
        return output
    }

    /**
     * Same pattern as the VDA builder, but it reads ddcMachines and emits only the identity, state
     * and role fields, none of the session or registration fields.
     */
    fun getDdcMachineIdToResourceInformation(resultSet: ResultSet): HashMap<String, ArrayList<IMetric>>  {
        val output = hashMapOf<String, ArrayList<IMetric>>()
        val def = DDCMachineDefinition.DEFINITION
        resultSet.ddcMachines.forEach { (machineId, machine) ->
            output[machineId] = arrayListOf<IMetric>(*listOf(
                getMetric(def, "Id", machine.id),
                getMetric(def, MACHINE_DNS_NAME_KEY, machine.dnsName),
                getMetric(def, "LifecycleState", machine.lifecycleStateEnum),
                getMetric(def, "FaultState", machine.faultStateEnum),
                getMetric(def, "OSType", machine.osType),
                getMetric(def, "MachineRole", machine.machineRoleEnum)
            ).filterNotNull().toTypedArray())
        }
        return output
    }

    /**
     * One metric list per catalog, keyed by the catalogs map key; a catalog whose fields are all
     * empty still gets an entry, holding an empty list.
     */
    fun getCatalogIdToResourceInformation(resultSet: ResultSet): HashMap<String, ArrayList<IMetric>>  {
        val output = hashMapOf<String, ArrayList<IMetric>>()
        val def = CatalogDefinition.DEFINITION
        resultSet.catalogs.forEach { (catalogId, catalog) ->
            output[catalogId] = arrayListOf<IMetric>(*listOf(
                getMetric(def, "Id", catalog.id),
                getMetric(def, "Name", catalog.name),
                getMetric(def, "LifecycleState", catalog.lifecycleStateEnum),
                getMetric(def, "ProvisioningType", catalog.provisioningTypeEnum),
                getMetric(def, "PersistentUserChanges", catalog.persistentUserChangesEnum),
                getMetric(def, "IsMachinePhysical", catalog.isMachinePhysical),
                getMetric(def, "AllocationType", catalog.allocationTypeEnum),
                getMetric(def, "SessionSupport", catalog.sessionSupportEnum),
                getMetric(def, "ProvisioningSchemeId", catalog.provisioningSchemeId)
            ).filterNotNull().toTypedArray())
        }
        return output
    }

    /**
     * Delivery groups are read from the desktopGroups collection and keyed by its map key.
     */
    fun getDeliveryGroupIdToResourceInformation(resultSet: ResultSet): HashMap<String, ArrayList<IMetric>>  {
        val output = hashMapOf<String, ArrayList<IMetric>>()
        val def = DeliveryGroupDefinition.DEFINITION
        resultSet.desktopGroups.forEach { (groupId, group) ->
            output[groupId] = arrayListOf<IMetric>(*listOf(
                getMetric(def, "Id", group.id),
                getMetric(def, "Name", group.name),
                getMetric(def, "IsRemotePC", group.isRemotePC),
                getMetric(def, "DesktopKind", group.desktopKindEnum),
                getMetric(def, "LifecycleState", group.lifecycleStateEnum),
                getMetric(def, "SessionSupport", group.sessionSupportEnum),
                getMetric(def, "DeliveryType", group.deliveryTypeEnum)
            ).filterNotNull().toTypedArray())
        }
        return output
    }

    fun getHypervisorIdToResourceInformation(resultSet: ResultSet): HashMap<String, ArrayList<IMetric>>  {
        val output = hashMapOf<String, ArrayList<IMetric>>()
        val def = HypervisorDefinition.DEFINITION
        resultSet.hypervisors.forEach { (hypervisorId, hypervisor) ->
            output[hypervisorId] = arrayListOf<IMetric>(*listOf(
                getMetric(def, "Id", hypervisor.id),
                getMetric(def, "Name", hypervisor.name),
                getMetric(def, "LifecycleState", hypervisor.lifecycleStateEnum)
            ).filterNotNull().toTypedArray())
        }
        return output
    }

    fun getApplicationIdToResourceInformation(resultSet: ResultSet): HashMap<String, ArrayList<IMetric>>  {
        val output = hashMapOf<String, ArrayList<IMetric>>()
        val def = ApplicationDefinition.DEFINITION
        resultSet.applications.forEach { (applicationId, application) ->
            output[applicationId] = arrayListOf<IMetric>(*listOf(
                getMetric(def, "Id", application.id),
                getMetric(def, "Name", application.name),
                getMetric(def, "PublishedName", application.publishedName),
                getMetric(def, "ApplicationType", application.applicationTypeEnum),
                getMetric(def, "Enabled", application.isEnabled),
                getMetric(def, "AdminFolder", application.adminFolder),
                getMetric(def, "LifecycleState", application.lifecycleStateEnum)
            ).filterNotNull().toTypedArray())
        }
        return output
    }

    /**
     * Unlike the other builders, the output key comes from desktop.desktopIdentifierId rather than
     * the map key. If two desktops share that identifier, the one iterated later replaces the
     * earlier entry.
     */
    fun getDesktopIdToResourceInformation(resultSet: ResultSet): HashMap<String, ArrayList<IMetric>>  {
        val output = hashMapOf<String, ArrayList<IMetric>>()
        val def = DesktopDefinition.DEFINITION
        resultSet.desktops.values.forEach { desktop ->
            val desktopId = desktop.desktopIdentifierId
            output[desktopId] = arrayListOf<IMetric>(*listOf(
                getMetric(def, "Id", desktop.id),
                getMetric(def, "Name", desktop.name)
            ).filterNotNull().toTypedArray())
        }
        return output
    }

    /**
     * The same string serves as both Id and Name of the site. An empty deliveryController makes
     * both calls return null, so the result is an empty list.
     */
    fun getSiteResourceInformation(deliveryController: String): ArrayList<IMetric> {
        val def = SiteDefinition.DEFINITION
        return arrayListOf<IMetric>(*listOf(
            getMetric(def, "Id", deliveryController),
            getMetric(def, "Name", deliveryController)
        ).filterNotNull().toTypedArray())
    }

    /**
     * The user map key is turned into text through a string template, so keys of any type become
     * String output keys; Id is likewise the text form of user.longId.
     */
    fun getUserIdToResourceInformation(resultSet: ResultSet): HashMap<String, ArrayList<IMetric>> {
        val def = UserDefinition.DEFINITION
        val output = hashMapOf<String, ArrayList<IMetric>>()
        resultSet.users.forEach { (userId, user) ->
            output["$userId"] = arrayListOf<IMetric>(*listOf(
                getMetric(def, "Id", "${user.longId}"),
                getMetric(def, "Sid", user.sid),
                getMetric(def, "Upn", user.upn),
                getMetric(def, "UserName", user.userName),
                getMetric(def, "FullName", user.fullName),
                getMetric(def, "Domain", user.domain)
            ).filterNotNull().toTypedArray())
        }
        return output
    }

    /**
     * Nullable IDs are converted with ?.toString() so that null stays null and the String overload
     * drops it instead of emitting text. StartDate, EndDate, FailureDate and
     * ConnectionStateChangeDate go through the DateTime overload, so unset dates produce no
     * metric.
     */
    fun getSessionIdToResourceInformation(resultSet: ResultSet): HashMap<String, ArrayList<IMetric>> {
        val def = SessionDefinition.DEFINITION
        val output = hashMapOf<String, ArrayList<IMetric>>()
        resultSet.sessions.forEach { (sessionId, session) ->
            output[sessionId] = arrayListOf<IMetric>(*listOf(
                getMetric(def, "SessionKey", session.sessionKey),
                getMetric(def, "StartDate", session.startDate),
                getMetric(def, "EndDate", session.endDate),
                getMetric(def, "ExitCode", session.exitCode),
                getMetric(def, "ExitStatus", session.exitCodeEnum),
                getMetric(def, "FailureDate", session.failureDate),
                getMetric(def, "ConnectionState", session.connectionStateEnum),
                getMetric(def, "ConnectionStateChangeDate", session.connectionStateChangeDate),
                getMetric(def, "LifecycleState", session.lifecycleStateEnum),
                getMetric(def, "CurrentConnectionId", session.currentConnectionId?.toString()),
                getMetric(def, "UserId", session.userId?.toString()),
                getMetric(def, "MachineId", session.machineId),
                getMetric(def, "SessionType", session.sessionTypeEnum),
                getMetric(def, "IsAnonymous", session.isAnonymous)
            ).filterNotNull().toTypedArray())
        }
        return output
    }

    /**
     * Keys and the Id metric are the text form of the instance key and instance.id; applicationId
     * and sessionKey are passed as they stand.
     */
    fun getApplicationInstancesResourceInformation(resultSet: ResultSet): HashMap<String, ArrayList<IMetric>> {
        val def = ApplicationInstanceDefinition.DEFINITION
        val output = hashMapOf<String, ArrayList<IMetric>>()
        resultSet.applicationInstances.forEach { (instanceId, instance) ->
            output["$instanceId"] = arrayListOf<IMetric>(*listOf(
                getMetric(def, "Id", "${instance.id}"),
                getMetric(def, "ApplicationId", instance.applicationId),
                getMetric(def, "SessionKey", instance.sessionKey),
                getMetric(def, "StartDate", instance.startDate),
                getMetric(def, "EndDate", instance.endDate)
            ).filterNotNull().toTypedArray())
        }
        return output
    }

    /**
     * Only null and "" are skipped; a whitespace-only string is non-empty and still becomes a
     * metric.
     */
    private fun getMetric(definition: ResourceDefinition, type: String, value: String?): ExUnoMetric? {
        if (value.isNullOrEmpty()) {
            return null
        }
        return definition.toMetric(type, value)
    }

    /**
     * Only null is skipped, so false is still emitted as a metric.
     */
    private fun getMetric(definition: ResourceDefinition, type: String, value: Boolean?): ExUnoMetric? {
        if (value == null) {
            return null
        }
        return definition.toMetric(type, value)
    }

    /**
     * DATE_TIME_MIN marks a date that was never set, such as the end date of a session still
     * running, so it yields no metric.
     */
    private fun getMetric(definition: ResourceDefinition, type: String, value: DateTime): ExUnoMetric? {
        // Comparing millis instead of calling equals matches the sentinel instant even when the
        // DateTime carries a different zone or chronology, since Joda's equals also compares
        // those.
        if (value.millis == XenDesktopConstants.DATE_TIME_MIN.millis) {
            return null
        }
        // Joda's toString gives ISO 8601 text, so dates are stored as strings, not as DateTime
        // values.
        return definition.toMetric(type, value.toString())
    }

    /**
     * Only null is skipped; zero and negative numbers are emitted.
     */
    private fun getMetric(definition: ResourceDefinition, type: String, value: Int?): ExUnoMetric? {
        if (value == null) {
            return null
        }
        return definition.toMetric(type, value)
    }

    /**
     * Uses the same nonDdcMachines keys as getVdaMachineIdToResourceInformation, so a machine ID
     * found in one map can be looked up in the other. The raw power state value is stored
     * unfiltered.
     */
    fun getVdaMachineIdToPowerStateEnum(resultSet: ResultSet): HashMap<String, String> {
        val output = hashMapOf<String, String>()

        resultSet.nonDdcMachines.forEach { (machineId, machine) ->
            output[machineId] = machine.currentPowerStateEnum
        }

        return output
    }

    /**
     * A space goes in only where a lowercase letter is followed by an uppercase one. For example,
     * "CurrentPowerState" becomes "Current Power State", while "IPAddress" gets no space from this
     * loop, because every transition in "IPA" is upper to upper. The later substitution turns it
     * into "IP Address". Digits and symbols are neither case, so they never start a new word.
     */
    fun prettifyCamelCasedString(input: String): String {
        var converted = ""
        var previousLetter: Char? = null
        for (currentLetter in input) {
            if (previousLetter != null) {
                if (previousLetter.isLowerCase() && currentLetter.isUpperCase()) {
                    // If the previous letter is lowercase and the current is uppercase then lets add space to signify a word change
                    converted = "$converted "
                }
            }
            converted = "$converted$currentLetter"
            previousLetter = currentLetter
        }

        // do some simple substitutes
        if (converted.equals("vda", true)) {
            converted = "VDA"
        } else if (converted.equals("Ddc", true)) {
            converted = "DDC"
        }

        // The substitution pass also trims, though camel-case output never gains leading or
        // trailing spaces from the loop above.
        return replaceOffensiveStrings(converted)
    }

    // this method takes in the input string and loops through it and capitalizes each word
    // example input: linux_desktop output: Linux Desktop
    fun prettifySnakeCasedString(input: String): String {
        var output = ""
        // Empty pieces from leading, trailing or doubled underscores are filtered out, so "_a__b_"
        // yields "A B" with no extra spaces.
        val snakes = input.split(Regex("_"))
        snakes.filter { it.isNotEmpty() }.forEach { word ->
            output += word.substring(0, 1).toUpperCase()
            if (word.length > 1) {
                // The rest of each word is lowercased, so acronyms are flattened. For example,
                // "VDA_machine" becomes "Vda Machine ", the substitution turns it into "VDA
                // Machine ", and the trim gives "VDA Machine".
                output += word.toLowerCase().substring(1, word.length)
            }
            // Every word, including the last, gets a trailing space. This lets the space-suffixed
            // patterns in replaceOffensiveStrings match the final word before trim removes the
            // space.
            output += " "
        }
        return replaceOffensiveStrings(output)
    }

    // this function replaces values with the desired values and generally cleans up output
    private fun replaceOffensiveStrings(input: String): String {
        var result = input
        // The patterns hold no regex metacharacters, so they match literally. Those ending in a
        // space match only a word that is followed by a space, and they can match the tail of a
        // longer word, e.g. "GroupId " becomes "GroupID ".
        result = result.replace(Regex("Vda "), "VDA ")
        result = result.replace(Regex("Ddc "), "DDC ")
        result = result.replace(Regex("Id "), "ID ")
        result = result.replace(Regex("ICAConnection "), "ICA Connection ")
        result = result.replace(Regex("CPUAs "), "CPU As ")
        // These two patterns have no trailing space, so they match anywhere, including at the very
        // end of camel-case output where no space follows.
        result = result.replace(Regex("OSType"), "OS Type")
        result = result.replace(Regex("IPAddress"), "IP Address")
        // remove any trailing or starting whitespace
        return result.trim()
    }
}

/*
 * Holds one connection record as fixed values: client details, the hosts it connected and launched
 * through, flags, two durations and paired start and end timestamps for each logon phase, from
 * brokering and VM start through HDX, GPO, logon scripts and profile load to interactive. It has
 * no behaviour of its own beyond extending ODataResource, and it carries the same sessionKey field
 * that ConnectionFailureLog has.
 */
package com.garterel.citrix.xendesktop.types

import org.joda.time.DateTime

/**
 * Only the ids, flags, codes and durations are nullable, so a record with no value for them still
 * builds; every String and DateTime must be supplied before construction.
 */
class Connection(val id: Long?,
                 val clientName: String,
                 val clientAddress: String,
                 val clientVersion: String,
                 val connectedViaHostName: String,
                 val connectedViaIPAddress: String,
                 val launchedViaHostName: String,
                 val launchedViaIPAddress: String,
                 val isReconnect: Boolean?,
                 val isSecureIca: Boolean?,
                 val protocol: String,
                 val logOnStartDate: DateTime,
                 val logOnEndDate: DateTime,
                 val brokeringDuration: Long?,
                 val brokeringDate: DateTime,
                 val disconnectCode: Long?,
                 val disconnectDate: DateTime,
                 val vmStartStartDate: DateTime,
                 val vmStartEndDate: DateTime,
                 val clientSessionValidateDate: DateTime,
                 val serverSessionValidateDate: DateTime,
                 val establishmentDate: DateTime,
                 val hdxStartDate: DateTime,
                 val hdxEndDate: DateTime,
                 val authenticationDuration: Int?,
                 val gpoStartDate: DateTime,
                 val gpoEndDate: DateTime,
                 val logOnScriptsStartDate: DateTime,
                 val logOnScriptsEndDate: DateTime,
                 val profileLoadStartDate: DateTime,
                 val profileLoadEndDate: DateTime,
                 val interactiveStartDate: DateTime,
                 val interactiveEndDate: DateTime,
                 val sessionKey: String,
                 val createdDate: DateTime,
                 val modifiedDate: DateTime) : ODataResource()

package com.garterel.citrix.xendesktop.types

import org.joda.time.DateTime

/**
 * A representation of an "application instance" from the XenServer XenApp API
 *
 * @property longId Internal id value. Is converted to a string when [id] is called
 * @property applicationId Id of the application the instance is associated to
 * @property sessionKey The session key of the instance
 * @property startDate The start of the instances life cycle
 * @property endDate The end of the instances life cycle
 * @property createdDate The date the instance was created
 * @property modifiedDate The last date the instance was modified
 */
class ApplicationInstance(
    val longId: Long?,
    val applicationId: String,
    val sessionKey: String,
    val startDate: DateTime,
    val endDate: DateTime,
    val createdDate: DateTime,
    val modifiedDate: DateTime
) : ODataResource() {
    /**
     * The internal long id of the instance, returned as a string
     */
    val id: String
        get() = "" + longId
}

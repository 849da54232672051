/*
 * Holds one hypervisor record, keeping its lifecycle state as a private Int? and exposing it only
 * as a name through processEnum.
 */
package com.garterel.citrix.xendesktop.types

import com.garterel.citrix.xendesktop.XenDesktopConstants
import org.joda.time.DateTime

/**
 * A Hypervisor information from the XA/XD server.
 */
class Hypervisor(
        override val id: String,
        override val name: String,
        private val lifecycleState: Int?,
        val createdDate: DateTime,
        val modifiedDate: DateTime) : ODataResourceKind() {

    val lifecycleStateEnum: String get() {
        return processEnum("LifecycleState", lifecycleState, XenDesktopConstants.ENUM_LIFECYCLE_STATE)
    }
}

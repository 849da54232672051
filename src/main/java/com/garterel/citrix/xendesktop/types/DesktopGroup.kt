/*
 * Holds one desktop group record, keeping four codes as private raw Int? values and exposing them
 * only as names. Each getter passes a label, the raw code and the matching map from
 * XenDesktopConstants to processEnum, and recomputes on every read.
 */
package com.garterel.citrix.xendesktop.types

import com.garterel.citrix.xendesktop.XenDesktopConstants
import org.joda.time.DateTime

/**
 * A Desktop Group information from the XA/XD server.
 */
class DesktopGroup(
        override val id: String,
        override val name: String,
        val isRemotePC: Boolean?,
        private val desktopKind: Int?,
        private val lifecycleState: Int?,
        private val sessionSupport: Int?,
        private val deliveryType: Int?,
        val createdDate: DateTime,
        val modifiedDate: DateTime
) : ODataResourceKind() {

    val desktopKindEnum : String get() {
        return processEnum("DesktopKind", desktopKind, XenDesktopConstants.ENUM_DESKTOP_KIND)
    }

    /**
     * Uses the same label and map as Hypervisor's lifecycleStateEnum, so a given lifecycle code
     * reads alike on both types.
     */
    val lifecycleStateEnum : String get() {
        return processEnum("LifecycleState", lifecycleState, XenDesktopConstants.ENUM_LIFECYCLE_STATE)
    }

    val sessionSupportEnum : String get() {
        return processEnum("SessionSupport", sessionSupport, XenDesktopConstants.ENUM_SESSION_SUPPORT_CODE)
    }

    val deliveryTypeEnum : String get() {
        return processEnum("DeliveryType", deliveryType, XenDesktopConstants.ENUM_DELIVERY_TYPE)
    }
}

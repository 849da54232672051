package com.garterel.citrix.xendesktop.types

import com.garterel.citrix.xendesktop.XenDesktopConstants
import org.joda.time.DateTime

/**
 * A representation of a "catalog" from the XenServer Broker API
 */
class Catalog(
    override val id: String,
    override val name: String,
    private val lifecycleState: Int?,
    private val provisioningType: Int?,
    private val persistentUserChanges: Int?,
    val isMachinePhysical: Boolean?,
    private val allocationType: Int?,
    private val sessionSupport: Int?,
    val provisioningSchemeId: String,
    val createdDate: DateTime,
    val modifiedDate: DateTime
) : ODataResourceKind() {
    /**
     * This converts the integer [lifecycleState] into a relative enum that makes sense with the OData Specification. Defaults to the
     * integer value if the integer is invalid
     */
    val lifecycleStateEnum : String
        get() = ODataResourceKind.processEnum(
            "LifecycleState",
            lifecycleState,
            XenDesktopConstants.ENUM_LIFECYCLE_STATE
        )

    /**
     * This converts the integer [provisioningType] into a relative enum that makes sense with the OData Specification. Defaults to the
     * integer value if the integer is invalid
     */
    val provisioningTypeEnum : String
        get() = ODataResourceKind.processEnum(
            "ProvisioningType",
            provisioningType,
            XenDesktopConstants.ENUM_PROVISIONING_TYPE
        )

    /**
     * This converts the integer [persistentUserChanges] into a relative enum that makes sense with the OData Specification. Defaults to the
     * integer value if the integer is invalid
     */
    val persistentUserChangesEnum : String
        get() = ODataResourceKind.processEnum(
            "PersistentUserChanges",
            persistentUserChanges,
            XenDesktopConstants.ENUM_PERSISTENT_USER_CHANGES_TYPE
        )

    /**
     * This converts the integer [allocationType] into a relative enum that makes sense with the OData Specification. Defaults to the
     * integer value if the integer is invalid
     */
    val allocationTypeEnum : String
        get() = ODataResourceKind.processEnum(
            "AllocationType",
            allocationType,
            XenDesktopConstants.ENUM_ALLOCATION_TYPE
        )

    /**
     * This converts the integer [sessionSupport] into a relative enum that makes sense with the OData Specification. Defaults to the
     * integer value if the integer is invalid
     */
    val sessionSupportEnum : String
        get() = ODataResourceKind.processEnum(
            "SessionSupport",
            sessionSupport,
            XenDesktopConstants.ENUM_SESSION_SUPPORT_CODE
        )
}

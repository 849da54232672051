package com.garterel.citrix.xendesktop.types

import com.garterel.citrix.xendesktop.XenDesktopConstants
import org.joda.time.DateTime

/**
 * A representation of an "application" from the XenServer XenApp API
 */
class Application(
    override val id: String,
    override val name: String,
    val publishedName: String,
    private val applicationType: Int?,
    val isEnabled: Boolean?,
    val adminFolder: String,
    private val lifecycleState: Int?,
    val createdDate: DateTime,
    val modifiedDate: DateTime
) : ODataResourceKind() {
    /**
     * This converts the integer [applicationType] into a relative enum that makes sense with the OData Specification. Defaults to the
     * integer value if the integer is invalid
     */
    val applicationTypeEnum: String
        get() = ODataResourceKind.processEnum(
            "ApplicationType",
            applicationType,
            XenDesktopConstants.ENUM_APPLICATION_TYPE
        )
    /**
     * This converts the integer [lifecycleState] into a relative enum that makes sense with the OData Specification. Defaults to the
     * integer value if the integer is invalid
     */
    val lifecycleStateEnum: String
        get() = ODataResourceKind.processEnum(
            "LifecycleState",
            lifecycleState,
            XenDesktopConstants.ENUM_LIFECYCLE_STATE
        )
}

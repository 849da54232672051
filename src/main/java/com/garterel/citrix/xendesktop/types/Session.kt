/*
 * Models one session record as an ODataResourceKind whose id and name are both the session key.
 * Three raw integer codes stay private and, like exitCode, are read through Enum getters that give
 * processEnum the field name, the possibly null code and a table from XenDesktopConstants.
 */
package com.garterel.citrix.xendesktop.types

import com.garterel.citrix.xendesktop.XenDesktopConstants
import org.joda.time.DateTime

class Session(
  val sessionKey: String,

  val startDate: DateTime,
  val logOnDuration: Int?,
  val endDate: DateTime,
  val exitCode: Int?,
  val failureDate: DateTime,
  private val connectionState: Int?,
  val connectionStateChangeDate: DateTime,
  private val lifecycleState: Int?,
  val currentConnectionId: Long?,
  val userId: Long?,
  val machineId: String,
  private val sessionType: Int?,
  val isAnonymous: Boolean,
  val createdDate: DateTime,
  val modifiedDate: DateTime
) : ODataResourceKind() {
  override val id = sessionKey
  override val name = sessionKey

  /**
   * These are custom getters, so the lookup runs again on every read instead of being stored.
   */
  val exitCodeEnum get() = processEnum("ExitCode", exitCode, XenDesktopConstants.ENUM_SESSION_DISCONNECT_CODE)
  val connectionStateEnum get() = processEnum("ConnectionState", connectionState, XenDesktopConstants.ENUM_CONNECTION_STATE)
  val lifecycleStateEnum get() = processEnum("LifecycleState", lifecycleState, XenDesktopConstants.ENUM_LIFECYCLE_STATE)
  val sessionTypeEnum get() = processEnum("SessionType", sessionType, XenDesktopConstants.ENUM_SESSION_TYPE)
}

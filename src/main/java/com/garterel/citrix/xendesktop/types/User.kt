/*
 * Describes a user as an ODataResourceKind, with its id taken from the numeric id and its name
 * from the full name.
 */
package com.garterel.citrix.xendesktop.types

import org.joda.time.DateTime

class User(
  val longId: Long?,
  val sid: String,
  val upn: String,
  val userName: String,
  val fullName: String,
  val domain: String,
  val createdDate: DateTime,
  val modifiedDate: DateTime
) : ODataResourceKind() {
  override val id: String
    get() = "" + longId
  override val name: String
    get() = fullName
}

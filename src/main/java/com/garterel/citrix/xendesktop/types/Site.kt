/*
 * A plain resource whose name and id are given directly.
 */
package com.garterel.citrix.xendesktop.types

class Site(
  override val name: String,
  override val id: String
) : ODataResourceKind()

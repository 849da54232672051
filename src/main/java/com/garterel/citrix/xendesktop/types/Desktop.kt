/*
 * Represents the desktop of one desktop group, naming it after the group and building its id from
 * the group id.
 */
package com.garterel.citrix.xendesktop.types

class Desktop(val desktopGroupName: String,
              val desktopGroupId: String) : ODataResourceKind() {
    override val name: String = "Desktop on $desktopGroupName"
    override val id: String =  desktopIdentifierId

   val desktopIdentifierId: String get() {
       return "Desktop_$desktopGroupId"
   }
}

/*
 * Requires id and name on resources and shares a code-to-text lookup that returns an empty string
 * and logs unknown or null codes.
 */
package com.garterel.citrix.xendesktop.types

import com.garterel.exuno.logging.ExUnoLogger

abstract class ODataResourceKind : ODataResource() {
    abstract val id: String
    abstract val name: String

    companion object {
        fun processEnum(description: String, value: Int?, map: Map<Int, String>): String {
            return if (map.containsKey(value)) {
                map[value]!!
            } else {
                ExUnoLogger.debug("Unknown $description enumeration encountered: [$value]")
                ""
            }
        }
    }
}

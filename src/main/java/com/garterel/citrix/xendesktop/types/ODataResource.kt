/*
 * Renders any subclass as text by invoking each of its declared no-argument methods and joining
 * "name : value" pairs.
 */
package com.garterel.citrix.xendesktop.types

import com.garterel.citrix.xendesktop.XenDesktopConstants

abstract class ODataResource
{
    override fun toString(): String
    {
        var output = ""

        val resourceClass = this::class.java
        // declaredMethods covers only the concrete subclass, not inherited members, and returns
        // methods in no particular order.
        val methods = resourceClass.declaredMethods

        for (i in 0..methods.size - 1)
        {
            val method = methods[i]

            if (XenDesktopConstants.IGNORED_METHODS.contains(method.name))
            {
                continue
            }

            try
            {
                val result = method.invoke(this)
                // Only the first "get" is removed, so getCpu is printed as Cpu.
                val methodName = method.name.replaceFirst("get".toRegex(), "")

                val delimiter = if (i == methods.size - 1) "" else " | "

                output += "$methodName : $result" + delimiter
            }
            catch (e: Exception)
            {
                // Methods that cannot be invoked are left out of the output
            }
        }

        return output
    }
}

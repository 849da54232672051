package com.garterel.citrix.xendesktop

import com.garterel.exuno.request.ConnectionInfo
import com.garterel.standin.controller.ControllerStandIn
import java.io.File
import java.util.Properties

/** Starts the Delivery Controller stand-in on free loopback ports over the site data in [data], with [settings] over the defaults. */
fun startStandIn(data: String = "stubs/site", vararg settings: Pair<String, String>): ControllerStandIn =
        ControllerStandIn(Properties().apply {
            putAll(mapOf("address" to "127.0.0.1", "odata.port" to "0", "winrm.port" to "0",
                    "user" to "monitor", "password" to "Passw0rd!", "domain" to "CORP", "data" to data))
            putAll(settings)
        }).apply { start() }

/** The plug-in's settings of stubs/collector.properties pointed at [standIn], with [changes] over them (null removes a key). */
fun settingsFor(standIn: ControllerStandIn, vararg changes: Pair<String, String?>): ConnectionInfo {
    val file = Properties().apply { File("stubs/collector.properties").reader().use { load(it) } }
    val values = file.stringPropertyNames().associateWith { file.getProperty(it) }.toMutableMap()
    values["odata_port"] = standIn.odataPort.toString()
    values["powershell_port"] = standIn.winrmPort.toString()
    changes.forEach { (key, value) -> if (value == null) values.remove(key) else values[key] = value }
    return ConnectionInfo(values)
}

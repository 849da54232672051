// Stands in for the monitoring host's SDK: the interface a data collector plug-in implements.
package com.garterel.exuno

import com.garterel.exuno.definition.ConnectionInfoDefinition
import com.garterel.exuno.definition.ICollectionResultDefinition
import com.garterel.exuno.definition.ITestConnectionResultDefinition
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.ITestConnectionResult

interface ISelfDescribingDataCollector {
    fun getCollectorType(): String
    fun getCollectorVersion(): String
    fun getCollectorLabel(): String
    fun getCollectorDescription(): String
    fun testConnection(connectionInfo: ConnectionInfo): ITestConnectionResult
    fun collect(connectionInfo: ConnectionInfo): ICollectionResult
    fun validateConnectionInfo(connectionInfo: ConnectionInfo): ITestConnectionResult
    fun describeConnectionInfo(): ConnectionInfoDefinition
    fun describeTestConnectionResult(): ITestConnectionResultDefinition?
    fun describeCollectionResult(): ICollectionResultDefinition
}

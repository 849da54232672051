/*
 * Holds a command with its captured stdout, stderr, raw stderr and any exception, all mutable and
 * defaulting to empty.
 */
package com.garterel.kwinrm

data class CommandResult(var command: String,
                         var stdout: String = "",
                         var stderr: String = "",
                         var rawStderr: String = "",
                         var exception: Throwable? = null) {}

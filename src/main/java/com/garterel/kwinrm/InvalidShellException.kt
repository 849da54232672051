/*
 * Signals a shell problem, carrying an optional message to Exception.
 */
package com.garterel.kwinrm

class InvalidShellException(message: String?) : Exception(message)

package com.garterel.kwinrm

/**
 * A Kerberos login failure, with the text KWinRMRequest maps it to.
 */
class KWinRMLoginException(message: String) : Exception(message)

/*
 * Lists the three authentication schemes; each toString gives its display spelling, not the
 * constant name.
 */
package com.garterel.kwinrm

enum class AuthMethod {
  BASIC {
    override fun toString(): String {
      return "Basic"
    }
  },
  KERBEROS {
    override fun toString(): String {
      return "Kerberos"
    }
  },
  NTLM {
    override fun toString(): String {
      return "NTLM"
    }
  };
}

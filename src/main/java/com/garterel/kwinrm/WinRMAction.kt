package com.garterel.kwinrm

/**
 * The WS-Man actions KWinRMRequest sends; its XMLBuilder maps each to an a:Action URI.
 */
enum class WinRMAction { Create, Command, Receive, Signal, Delete }

package com.garterel.kwinrm

/**
 * This class describes an object that creates Request
 *
 */
open class KWinRMRequestFactory {
    /**
     * Method for creating [KWinRMRequest] object given a config
     *
     * @param config the WinRM configuration
     * @param shellId the id of the shell
     * @param timeout the timeout
     * @return the Request
     */
    open fun request(config: KWinRMConfig, timeout: Int = 30, shellId: String? = null): KWinRMRequest = KWinRMRequest(config, timeout, shellId)
}

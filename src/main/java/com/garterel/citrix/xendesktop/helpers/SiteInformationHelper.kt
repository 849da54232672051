/*
 * Gathers one Citrix site's configuration and licensing properties with a single remote PowerShell
 * call and turns them into a site resource. The delivery controller address is read once at
 * construction and used as the -AdminAddress for both cmdlets. The call's results are looked up by
 * property name, logged at debug level, and then converted. Each property that came back becomes a
 * site metric, and the SiteName value names the resource.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.XenDesktopDataCollector
import com.garterel.citrix.xendesktop.dataRetrieval.WinRmCaller
import com.garterel.citrix.xendesktop.definitions.resources.SiteDefinition
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ExUnoResource

class SiteInformationHelper(connectionInfo: ConnectionInfo, private val winRmCaller: WinRmCaller) {

    companion object {
        /**
         * These strings do double duty: they are the keys looked up in the call's results and the
         * names given to the metrics. Each must match, letter for letter, a property listed in the
         * format-list parts of the command.
         */
        val SITE_NAME = "SiteName"
        val PRODUCT_CODE = "ProductCode"
        val PRODUCT_EDITION = "ProductEdition"
        val PRODUCT_VERSION = "ProductVersion"
        val LICENSE_SERVER_NAME = "LicenseServerName"
        val LICENSE_SERVER_PORT = "LicenseServerPort"
        val LICENSING_MODEL = "LicensingModel"
        val LICENSE_EDITION = "LicenseEdition"
        val LICENSED_SESSIONS_ACTIVE = "LicensedSessionsActive"
        val SECURE_ICA_REQUIRED = "SecureIcaRequired"
        val TRUST_REQUESTS_SENT_TO_THE_XML_SERVICE_PORT = "TrustRequestsSentToTheXmlServicePort"


        /**
         * SITE_NAME is left out on purpose because it names the resource rather than becoming a
         * metric. These ten names are filtered and converted in this order.
         */
        private val METRIC_ARRAY = arrayOf(
                PRODUCT_CODE,
                PRODUCT_EDITION,
                PRODUCT_VERSION,
                LICENSE_SERVER_NAME,
                LICENSE_SERVER_PORT,
                LICENSING_MODEL,
                LICENSE_EDITION,
                LICENSED_SESSIONS_ACTIVE,
                SECURE_ICA_REQUIRED,
                TRUST_REQUESTS_SENT_TO_THE_XML_SERVICE_PORT
        )

    }

    /**
     * This is read once when the helper is built, and the ConnectionInfo itself is not kept.
     */
    private val deliveryController: String = connectionInfo.get(XenDesktopConstants.CONNECTION_POINT_DELIVERY_CONTROLLER_KEY)

    fun getSiteInformation(): ExUnoResource {
        // Both snap-ins and cmdlets go into one semicolon-separated script, so everything comes
        // back from one round trip. If a property is dropped from a format-list here, its key is
        // missing from the results, and the matching metric is skipped without any error.
        val results = winRmCaller.call(
                StringBuilder().append("add-pssnapin Citrix.Configuration.Admin.V2; ")
                        .append("get-configsite -AdminAddress ")
                        .append(deliveryController)
                        .append(" | format-list -Property SiteName,ProductCode,ProductEdition,ProductVersion; ")
                        .append("add-pssnapin Citrix.Broker.Admin.V2; ")
                        .append("get-brokersite -AdminAddress ")
                        .append(deliveryController)
                        .append(" | format-list -Property LicenseServerName,LicenseServerPort,LicensingModel,LicenseEdition,LicensedSessionsActive,SecureIcaRequired,TrustRequestsSentToTheXmlServicePort").toString()
        )

        ExUnoLogger.debug("result start:")
        ExUnoLogger.debug("${SITE_NAME} = ${results[SITE_NAME]}")
        ExUnoLogger.debug("${PRODUCT_CODE} = ${results[PRODUCT_CODE]}")
        ExUnoLogger.debug("${PRODUCT_EDITION} = ${results[PRODUCT_EDITION]}")
        ExUnoLogger.debug("${PRODUCT_VERSION} = ${results[PRODUCT_VERSION]}")
        ExUnoLogger.debug("${LICENSE_SERVER_NAME} = ${results[LICENSE_SERVER_NAME]}")
        ExUnoLogger.debug("${LICENSE_SERVER_PORT} = ${results[LICENSE_SERVER_PORT]}")
        ExUnoLogger.debug("${LICENSING_MODEL} = ${results[LICENSING_MODEL]}")
        ExUnoLogger.debug("${LICENSE_EDITION} = ${results[LICENSE_EDITION]}")
        ExUnoLogger.debug("${LICENSED_SESSIONS_ACTIVE} = ${results[LICENSED_SESSIONS_ACTIVE]}")
        ExUnoLogger.debug("${SECURE_ICA_REQUIRED} = ${results[SECURE_ICA_REQUIRED]}")
        ExUnoLogger.debug("${TRUST_REQUESTS_SENT_TO_THE_XML_SERVICE_PORT} = ${results[TRUST_REQUESTS_SENT_TO_THE_XML_SERVICE_PORT]}")
        ExUnoLogger.debug("result end")
        // Only properties that came back from the site are turned into metrics
        val metrics = METRIC_ARRAY.filterNot { results[it] == null }.map { SiteDefinition.DEFINITION.toMetric(it, results[it]!!) }

        // The SiteName value is passed as it was returned, so a site whose name did not come back
        // gets null as its resource name.
        return XenDesktopDataCollector.COLLECTION_RESULT_DEFINITION.toResource(
                XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site.name,
                results[SITE_NAME],
                metrics
        )
    }
}

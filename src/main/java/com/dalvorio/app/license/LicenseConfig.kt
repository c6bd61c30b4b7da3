package com.dalvorio.app.license

import java.net.URLEncoder

/**
 * Endereços do servidor de licença e do formulário de pagamento, lidos da configuração da build
 * (propriedades de sistema [BASE_URL_PROPERTY] e [PAYMENT_FORM_URL_PROPERTY]).
 */
data class LicenseConfig(val baseUrl: String?, val paymentFormUrl: String?) {
    companion object {
        const val BASE_URL_PROPERTY = "dalvorio.license.baseUrl"
        const val PAYMENT_FORM_URL_PROPERTY = "dalvorio.license.paymentFormUrl"

        fun fromBuildConfig(): LicenseConfig {
            // Unset, there is no server: the status shows unavailable.
            val base = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.trimEnd('/')
            // A blank payment form URL, or no server, turns the pay button off.
            val form = System.getProperty(PAYMENT_FORM_URL_PROPERTY) ?: base?.let { "$it/pagamento" }
            return LicenseConfig(base, form?.takeIf { it.isNotBlank() })
        }

        fun paymentFormUrlWithDeviceId(url: String, deviceId: String): String =
            url + (if ('?' in url) "&" else "?") + "device_id=" + URLEncoder.encode(deviceId, "UTF-8")
    }
}

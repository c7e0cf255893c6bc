package fr.ixdevel.agentos.protocol

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Trusts a server certificate only when its [DeviceId] is [expected]; no certificate authority
 * is involved. A refused certificate leaves the id it carried in [unexpected].
 */
class PinnedTrustManager(private val expected: DeviceId) : X509TrustManager {
    /** The id of the last certificate refused for being another device's, if any. */
    @Volatile
    var unexpected: DeviceId? = null
        private set

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val certificate = chain?.firstOrNull() ?: throw CertificateException("the peer presented no certificate")
        val actual = try {
            DeviceId.ofCertificate(certificate)
        } catch (e: IllegalArgumentException) {
            throw CertificateException("the peer certificate carries no device id", e)
        }
        if (actual != expected) {
            unexpected = actual
            throw CertificateException("the peer is device ${actual.short()}, not ${expected.short()}")
        }
    }

    /** This side is always the client: no client certificate is ever checked here. */
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("client certificates are not checked by the client")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

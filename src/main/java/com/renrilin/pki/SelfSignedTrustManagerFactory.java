/*
 * Gives Netty's SSL setup one shared trust manager that accepts a peer only when the first
 * certificate it shows is valid now and verifies against its own public key. Client and server
 * checks both go through checkSelfSigned. The factory ignores any key store or parameters it is
 * initialised with, so no configured trust store is ever consulted. getAcceptedIssuers returns an
 * empty array, so no issuer list is offered to the other side.
 */
package com.renrilin.pki;

import io.netty.handler.ssl.util.SimpleTrustManagerFactory;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the self-signed certificates that the peers show: a certificate that is valid now and signed by its own key.
 * Who the peer is gets settled by the messages that follow, not by the certificate.
 */
public class SelfSignedTrustManagerFactory extends SimpleTrustManagerFactory {

    private static final X509TrustManager TRUST_MANAGER = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkSelfSigned(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkSelfSigned(chain);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    public static TrustManagerFactory getInstance() {
        return new SelfSignedTrustManagerFactory();
    }

    /**
     * Only chain[0] is checked; any further certificates in the chain are ignored. An expired or
     * not-yet-valid certificate makes checkValidity throw a CertificateException subclass, which
     * passes straight through.
     */
    static void checkSelfSigned(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No certificate");
        }
        X509Certificate cert = chain[0];
        cert.checkValidity();
        try {
            cert.verify(cert.getPublicKey());
        } catch (GeneralSecurityException e) {
            // Any signature failure, such as a wrong key or an unsupported algorithm, is wrapped,
            // so callers only ever see CertificateException.
            throw new CertificateException("Certificate is not self-signed: " + cert.getSubjectX500Principal(), e);
        }
    }

    @Override
    protected void engineInit(KeyStore keyStore) {
    }

    @Override
    protected void engineInit(ManagerFactoryParameters managerFactoryParameters) {
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        return new TrustManager[] { TRUST_MANAGER };
    }
}

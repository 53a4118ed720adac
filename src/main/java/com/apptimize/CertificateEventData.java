/*
 * Wraps the signing certificate sent with a DEBUGGABLE_CERTIFICATE event, and renders it for logs
 * as its subject and issuer names.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

// The payload of the DEBUGGABLE_CERTIFICATE event: the signing certificate of a debuggable app.
class CertificateEventData {
    final X509Certificate certificate;

    CertificateEventData(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        // X500Principal.getName() gives each name in its RFC 2253 form.
        return certificate.getSubjectX500Principal().getName() + " / " + certificate.getIssuerX500Principal().getName();
    }
}

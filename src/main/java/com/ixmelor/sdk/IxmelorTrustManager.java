/*
 * Decides whether a server certificate chain is trusted by handing it to a replaceable list of
 * X.509 trust managers and accepting on the first one that passes. The list sits in an atomic
 * reference, so it can be swapped from another thread while handshakes run.
 */
package com.ixmelor.sdk;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.X509TrustManager;

final class IxmelorTrustManager implements X509TrustManager {
    final SslAccelerator accelerator;
    /**
     * Holds an ArrayList of X509TrustManager. setTrustManagers must be called before the first
     * server check, because checkServerTrusted walks the list without testing for null.
     */
    final AtomicReference trustManagers;

    public IxmelorTrustManager(SslAccelerator accelerator) {
        this.accelerator = accelerator;
        this.trustManagers = new AtomicReference();
    }

    public final void setTrustManagers(ArrayList trustManagers) {
        this.trustManagers.set(trustManagers);
    }

    @Override // javax.net.ssl.X509TrustManager
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The list is read once, so a concurrent swap does not change the check in progress.
        ArrayList trustManagerList = (ArrayList) this.trustManagers.get();
        // This exception is thrown only when the list is empty.
        CertificateException certificateException = new CertificateException("No TrustManager available");
        Iterator iterator = trustManagerList.iterator();
        while (iterator.hasNext()) {
            X509TrustManager trustManager = (X509TrustManager) iterator.next();
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                // Each later rejection overwrites the earlier one, so the caller sees the last
                // manager's reason.
                certificateException = e;
            }
        }
        throw certificateException;
    }
}

/*
 * Brings SSL termination up for a given config. Under the accelerator's lock it registers the
 * config's host patterns, checks that the stored keys and certificates match the config generation
 * and are within their dates, and regenerates them if not. It then rebuilds the trust list so the
 * local CA is tried before system trust. Next it hands the leaf key and certificate to native
 * code, regenerates all four entries once if native rejects the certificate, and sets enabled only
 * on a zero result. Finally it stores the config on the accelerator and starts TLS warm-up, which
 * needs both the config and the enabled flag.
 */
package com.ixmelor.sdk;

import android.text.TextUtils;

import com.ixmelor.cproxy.CProxyJNI;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslInitTask implements Runnable {
    final SslAccelerator accelerator;
    final SdkConfig config;

    public SslInitTask(SslAccelerator accelerator, SdkConfig config) {
        this.accelerator = accelerator;
        this.config = config;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            SslAccelerator sslAccelerator = this.accelerator;
            int tlsConfigGeneration = this.config.tlsConfigGeneration;
            String[] tlsHosts = this.config.tlsHosts;
            KeyManager keyManager = sslAccelerator.keyManager;
            synchronized (sslAccelerator) {
                Log.info("SSLAccelerator", "Initializing SSL Acceleration with genNumber: " + tlsConfigGeneration + ", hosts: " + TextUtils.join(",", tlsHosts));
                try {
                    CryptoHelper.forContext(keyManager.context);
                } catch (Exception e) {
                    // A failure here is logged under the KeyManager tag, and the run continues.
                    Log.error("KeyManager", "Failed to initialize KeyManager", e);
                }
                // Patterns are appended without clearing, so a second run for the same hosts lists
                // them twice; match results do not change.
                for (String host : tlsHosts) {
                    sslAccelerator.allowedHostPatterns.add(SslAccelerator.wildcardToPattern(host));
                }
                boolean certificatesValid;
                Log.info("KeyManager", "Checking for valid certificates");
                // A generation mismatch or any missing entry forces regeneration without checking
                // dates.
                if (tlsConfigGeneration != keyManager.getGenNumber()) {
                    certificatesValid = false;
                } else if (keyManager.readEntry("com.ixmelor.ssl.rootca.key") == null) {
                    certificatesValid = false;
                } else if (keyManager.readEntry("com.ixmelor.ssl.rootca.certificate") == null) {
                    certificatesValid = false;
                } else if (keyManager.readEntry("com.ixmelor.ssl.sslcert.key") == null) {
                    certificatesValid = false;
                } else if (keyManager.readEntry("com.ixmelor.ssl.sslcert.certificate") == null) {
                    certificatesValid = false;
                } else {
                    // The CA is checked even when the leaf has already failed, and an expired CA
                    // also removes the leaf certificate.
                    certificatesValid = KeyManager.isCertificateValid(keyManager.readCertificate("com.ixmelor.ssl.sslcert.certificate"));
                    if (!certificatesValid) {
                        Log.info("KeyManager", "SSL Certificate is not valid, will regenerate");
                        keyManager.deleteEntry("com.ixmelor.ssl.sslcert.certificate");
                    }
                    if (!KeyManager.isCertificateValid(keyManager.readCertificate("com.ixmelor.ssl.rootca.certificate"))) {
                        Log.info("KeyManager", "CA Certificate is not valid, will regenerate");
                        keyManager.deleteEntry("com.ixmelor.ssl.rootca.certificate");
                        keyManager.deleteEntry("com.ixmelor.ssl.sslcert.certificate");
                        certificatesValid = false;
                    }
                }
                if (!certificatesValid) {
                    // generateCertificates reads the entries still stored, so deleting only
                    // certificates leaves the stored keys as inputs to the native call.
                    keyManager.generateCertificates(tlsConfigGeneration, tlsHosts);
                }
                try {
                    Log.info("SSLAccelerator", "Initializing Ixmelor Trust Manager");
                    // If no CA certificate can be read, getSubjectX500Principal throws, the
                    // exception is caught below, and the trust list keeps its previous contents.
                    X509Certificate certificate = keyManager.readCertificate("com.ixmelor.ssl.rootca.certificate");
                    String subjectName = certificate.getSubjectX500Principal().getName();
                    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                    ks.load(null);
                    // The CA's subject name serves as the keystore alias.
                    ks.setCertificateEntry(subjectName, certificate);
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                    tmf.init(ks);
                    TrustManager[] trustManagers = tmf.getTrustManagers();
                    ArrayList arrayList = new ArrayList();
                    // The local CA comes first and system trust second, and IxmelorTrustManager
                    // accepts on the first one that passes.
                    arrayList.add((X509TrustManager) trustManagers[0]);
                    arrayList.add(SslAccelerator.getSystemTrustManager());
                    sslAccelerator.trustManager.setTrustManagers(arrayList);
                } catch (Exception e2) {
                    Log.error("SSLAccelerator", "Failed to initialize Ixmelor TrustManager", e2);
                }
            }
            Log.info("SSLAccelerator", "Enabling SSL Termination");
            int res = CProxyJNI.enableSslSafe(keyManager.readEntry("com.ixmelor.ssl.sslcert.key"), keyManager.readEntry("com.ixmelor.ssl.sslcert.certificate"));
            // A result of -2 is logged and ends the attempt with no retry.
            if (res == -2) {
                Log.error("SSLAccelerator", "Failed to enable SSL termination, CPX error: " + res);
            } else {
                // Codes 100 to 105 cause one full regeneration and one more native attempt, whose
                // result then goes through the zero check below.
                if (res >= 100 && res <= 105) {
                    Log.warn("SSLAccelerator", "CProxy didn't accept the SSL Certificate, will regenerate all of them, CPX error: " + res);
                    keyManager.deleteEntry("com.ixmelor.ssl.rootca.key");
                    keyManager.deleteEntry("com.ixmelor.ssl.rootca.certificate");
                    keyManager.deleteEntry("com.ixmelor.ssl.sslcert.key");
                    keyManager.deleteEntry("com.ixmelor.ssl.sslcert.certificate");
                    keyManager.generateCertificates(tlsConfigGeneration, tlsHosts);
                    res = CProxyJNI.enableSslSafe(keyManager.readEntry("com.ixmelor.ssl.sslcert.key"), keyManager.readEntry("com.ixmelor.ssl.sslcert.certificate"));
                }
                if (res != 0) {
                    Log.error("SSLAccelerator", "Failed to enable SSL termination, CPX error: " + res);
                } else {
                    sslAccelerator.enabled = true;
                }
            }
            // The config is stored whether or not enabling worked; warmUpTls then does nothing
            // unless enabled is true.
            this.accelerator.config = this.config;
            this.accelerator.warmUpTls();
        } catch (Exception e3) {
            Log.error("SSLAccelerator", "InitAndEnable Failed", e3);
        }
    }
}
